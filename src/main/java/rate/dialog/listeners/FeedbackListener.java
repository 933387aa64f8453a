/*
 * Callback that receives a chosen segment number as an int.
 */
package rate.dialog.listeners;

public interface FeedbackListener {

  void onFeedback(int segment);
}
