package app.chart.callback;

public interface RatingListener {

  void onStep(int rating);
}
