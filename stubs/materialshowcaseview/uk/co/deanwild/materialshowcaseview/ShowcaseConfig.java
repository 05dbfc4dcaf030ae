// Stand-in for MaterialShowcaseView's ShowcaseConfig: holds the delay before each showcase of a sequence.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    private long delay;

    public ShowcaseConfig() {
    }

    /** Milliseconds to wait before each showcase appears. */
    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
