/*
 * Collects R view, layout and dimension ids into three nested holders, so code can refer to names
 * such as ZimResourceIds.ViewIds.title.
 */
package g4;

import res.R;

public class ZimResourceIds {
    public static class ViewIds {
        public static final int alertOverlay = R.id.alertOverlay;
        public static final int closeButton = R.id.closeButton;
        public static final int closeImage = R.id.closeImage;
        public static final int photinusContainer = R.id.photinusContainer;
        public static final int cameraContainer = R.id.cameraContainer;
        public static final int tips = R.id.tips;
        public static final int progressBar = R.id.progressBar;
        public static final int title = R.id.title;
        public static final int rootLayout = R.id.rootLayout;
        public static final int previewLayout = R.id.previewLayout;
        public static final int circleHole = R.id.circleHole;
        public static final int loadingLayout = R.id.loadingLayout;
        public static final int previewStartLayout = R.id.previewStartLayout;
    }

    public static class LayoutIds {
        public static final int zimFragment = R.layout.zim_fragment;
    }

    /**
     * These are dimension resource ids to be resolved through Resources, not sizes themselves.
     */
    public static class DimenIds {
        public static final int titleTextSize = R.dimen.title_text_size;
        public static final int closeButtonHeight = R.dimen.close_button_height;
    }
}
