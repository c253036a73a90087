package appwidget;

/**
 * Configure screen of MultipleAppWidget, as SingleAppWidgetActivity.
 */
public class MultipleAppWidgetActivity extends SingleAppWidgetActivity {
    @Override
    protected void register() {
        mApplication.mMultipleAppWidgetActivity = this;
    }
}
