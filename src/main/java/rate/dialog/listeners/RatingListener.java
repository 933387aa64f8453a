/*
 * Callback that receives a selected rating value as an int.
 */
package rate.dialog.listeners;

public interface RatingListener {

  void onRatingSelected(int rating);
}
