package app.chart.callback;

public interface FeedbackListener {

  void onSegment(int segment);
}
