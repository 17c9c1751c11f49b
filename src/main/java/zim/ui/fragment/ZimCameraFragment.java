/*
 * An Android Fragment that draws the face-scan screen and implements the IZimFragment callbacks
 * that drive it. onCreateView inflates the layout once and keeps it in rootView, and every getter
 * then looks up its child view by resource id inside that root. Events for camera size, preview
 * start and end, verify start and end, countdown ticks, tip text, colour flashes and alert dialogs
 * each adjust those views. Static settings come from ZimUiConfig, and per-app overrides come from
 * the custom listener in ZimContext.current. A click on the close button is passed on to
 * closeCallBack.
 */
package zim.ui.fragment;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.face.api.IZimFragment;
import com.alipay.face.api.IZimFragmentCallBack;
import com.alipay.face.api.ZIMUICustomListener;
import com.alipay.face.log.RecordLevel;
import com.alipay.face.log.RecordService;
import com.alipay.face.ui.overlay.CommAlertOverlay;
import com.alipay.face.ui.widget.CircleHoleView;
import com.alipay.face.ui.widget.RoundProgressBar;

import g4.ZimResourceIds;
import t3.ZimContext;
import y3.ZimUiConfig;

public class ZimCameraFragment extends Fragment implements IZimFragment {
    /**
     * Set once by onCreateView and reused afterwards; findView and every getter built on it need
     * this to be non-null.
     */
    public View rootView;
    /**
     * Called from the close button's click listener; when null, a click does nothing.
     */
    public ICloseCallBack closeCallBack;


    /**
     * The result is cast to whatever type the caller assigns, so a view id bound to a different
     * class throws ClassCastException at that assignment. A missing id yields null, which is why
     * most callers check for null.
     */
    public <T extends View> T findView(int resId) {
        return rootView.findViewById(resId);
    }

    @Override
    public void setCloseCallBack(ICloseCallBack callBack) {
        this.closeCallBack = callBack;
    }

    /**
     * 获取信息提示框控件
     */
    public CommAlertOverlay getAlertOverlay() {
        return findView(ZimResourceIds.ViewIds.alertOverlay);
    }

    /**
     * 获取标题关闭按钮控件
     */
    public View getCloseButton() {
        return findView(ZimResourceIds.ViewIds.closeButton);
    }

    /**
     * 获取 Photinus 容器控件
     */
    @Override
    public FrameLayout getPhotinusContainer() {
        return findView(ZimResourceIds.ViewIds.photinusContainer);
    }

    /**
     * 获取底部提示框
     */
    public TextView getTipsView() {
        return findView(ZimResourceIds.ViewIds.tips);
    }

    /**
     * 获取进度条
     */
    public RoundProgressBar getProgressBar() {
        return findView(ZimResourceIds.ViewIds.progressBar);
    }

    /**
     * Fragment的根布局
     */
    public int getLayoutResId() {
        // onCreateView inflates this layout, so every id the getters look up has to exist inside
        // it.
        return ZimResourceIds.LayoutIds.zimFragment;
    }

    /**
     * 获取相机容器控件
     */
    @Override
    public FrameLayout getCameraContainer() {
        return findView(ZimResourceIds.ViewIds.cameraContainer);
    }

    /**
     * 获取页面title控件
     */
    public TextView getTitleView() {
        return findView(ZimResourceIds.ViewIds.title);
    }

    /**
     * Runs once, right after the first inflate, to apply the static configuration to the new
     * views.
     */
    public void initViews() {

        // A configured title is fixed here; onFaceTipsUpdateFace then leaves the title alone.
        if (!TextUtils.isEmpty(ZimUiConfig.titleText)) {
            TextView titleView = getTitleView();
            if (titleView != null) {
                // getDimension returns pixels, so the size is applied in px units to avoid scaling
                // it a second time.
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(ZimResourceIds.DimenIds.titleTextSize));
                titleView.setText(ZimUiConfig.titleText);
            }
        }
        resetProgress(true);
        setupCloseButton();
    }

    /**
     * The fragment counts as active only while it is added to an activity.
     */
    @Override
    public boolean isActive() {
        return isAdded();
    }

    /**
     * Height drives the layout here: the preview takes about 0.66 of the root height left over
     * after the close button, and its width keeps the preview's aspect ratio.
     */
    public void layoutForLandscape(double previewWidth, double previewHeight) {
        //横屏
        View rootView = findView(ZimResourceIds.ViewIds.rootLayout);
        if (rootView != null) {
            int rootHeight = rootView.getHeight();
            double closeBtnHeight = getResources().getDimension(ZimResourceIds.DimenIds.closeButtonHeight);
            FrameLayout layoutPreview = findView(ZimResourceIds.ViewIds.previewLayout);
            ViewGroup.LayoutParams pp = layoutPreview.getLayoutParams();
            // Example: root height 1080 and close button 100 px give (1080-100)*0.66 = 646.8,
            // which becomes 646.
            pp.height = (int) ((rootHeight - closeBtnHeight) * 0.6600000262260437);
            // With previewWidth 1280 and previewHeight 720 this gives 646/720*1280 = 1148.4, so
            // the width is 1148.
            pp.width = (int) (pp.height / previewHeight * previewWidth);
            layoutPreview.setLayoutParams(pp);
            //镂空圆形View
            CircleHoleView clipView = findView(ZimResourceIds.ViewIds.circleHole);
            if (clipView != null) {
                ViewGroup.LayoutParams lp = clipView.getLayoutParams();
                lp.width = pp.width;
                lp.height = pp.height;
                clipView.setLayoutParams(lp);
                // The hole is a circle whose diameter is the preview height, the shorter side in
                // this orientation.
                clipView.holeHeight = clipView.holeWidth = pp.height;
                clipView.invalidate();
            }
            TextView textView = getTipsView();
            if (textView != null) {
                ViewGroup.LayoutParams lp = textView.getLayoutParams();
                // The tips text is as wide as the hole's diameter, not the full preview width.
                lp.width = pp.height;
                textView.setLayoutParams(lp);
            }
            RoundProgressBar pb = getProgressBar();
            if (pb != null) {
                ViewGroup.LayoutParams lp = pb.getLayoutParams();
                // The progress ring is a square with sides equal to the hole's diameter, so it
                // encircles the hole.
                lp.width = lp.height = pp.height;
                pb.setLayoutParams(lp);
            }
        }
    }

    /**
     * Width drives the layout here: the preview takes about 0.66 of the root width, and its height
     * keeps the preview's aspect ratio.
     */
    public void layoutForPortrait(double previewWidth, double previewHeight) {
        //竖屏
        View rootView = findView(ZimResourceIds.ViewIds.rootLayout);
        if (rootView != null) {
            float rootWidth = rootView.getWidth();
            float rootHeight = rootView.getHeight();
            // Screens shorter than 1.8 times their width get a narrower effective width, so the
            // preview still fits vertically. Example: 1080x1920 has ratio 1.78, so rootWidth
            // becomes (int)(1920/1.8) = 1066. A root that has not been laid out yet has size 0,
            // which gives zero-sized views.
            if ((rootHeight / rootWidth) < 1.8f) {
                rootWidth = (int) (rootHeight / 1.8f);
            }
            FrameLayout layoutPreview = findView(ZimResourceIds.ViewIds.previewLayout);
            ViewGroup.LayoutParams pp = layoutPreview.getLayoutParams();
            // Continuing the example: 1066*0.66 = 703.6, which becomes 703.
            pp.width = (int) (rootWidth * 0.6600000262260437);
            // With previewWidth 720 and previewHeight 1280 this gives 703/720*1280 = 1249.8, so
            // the height is 1249.
            pp.height = (int) (pp.width / previewWidth * previewHeight);
            layoutPreview.setLayoutParams(pp);
            //镂空圆形View
            CircleHoleView clipView = findView(ZimResourceIds.ViewIds.circleHole);
            if (clipView != null) {
                ViewGroup.LayoutParams lp = clipView.getLayoutParams();
                lp.width = pp.width;
                lp.height = pp.height;
                clipView.setLayoutParams(lp);
                // In portrait the hole's diameter, and so the ring and tips widths below, follow
                // the preview width.
                clipView.holeHeight = clipView.holeWidth = pp.width;
                clipView.invalidate();
            }
            RoundProgressBar pb = getProgressBar();
            if (pb != null) {
                ViewGroup.LayoutParams lp = pb.getLayoutParams();
                lp.width = lp.height = pp.width;
                pb.setLayoutParams(lp);
            }
            TextView textView = getTipsView();
            if (textView != null) {
                ViewGroup.LayoutParams lp = textView.getLayoutParams();
                lp.width = pp.width;
                textView.setLayoutParams(lp);
            }
        }
    }

    /**
     * 界面渲染区域尺寸发生变化，根据尺寸调整组件控件大小
     */
    @Override
    public void onCameraSizeChanged(double previewWidth, double previewHeight) {

        // Only an explicit landscape configuration takes the landscape path. Missing resources, a
        // missing configuration or any other orientation fall back to the portrait layout.
        if (getResources() != null && getResources().getConfiguration() != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutForLandscape(previewWidth, previewHeight);
        } else {
            layoutForPortrait(previewWidth, previewHeight);
        }
    }

    /**
     * 根据配置信息，初始化关闭按钮控件
     */
    public void setupCloseButton() {
        // The customisation steps sit inside the try, so an error there (for example the layout
        // params cast) skips only the customisation, and the click listener is still attached
        // below.
        final View closeButton = getCloseButton();
        // close button
        try {
            // When no custom listener is set, the button keeps its default gravity and image from
            // the layout.
            ZIMUICustomListener zimuiCustomListener = ZimContext.current.customListener;
            if (zimuiCustomListener != null) {
                if (closeButton != null) {
                    // The layout's default position is kept unless the listener reports false,
                    // which moves the button to the right.
                    if (!zimuiCustomListener.onIsPageScanCloseImageLeft()) {
                        // This cast relies on the close button's parent being a FrameLayout.
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
                        lp.gravity = Gravity.RIGHT;
                        closeButton.setLayoutParams(lp);
                    }
                }
                final View closeView = findView(ZimResourceIds.ViewIds.closeImage);
                int customResId = zimuiCustomListener.onPageScanCloseImage();
                // Only positive resource ids are applied. An ImageView gets its image replaced,
                // and any other view gets the resource as its background.
                if (closeView != null && customResId > 0) {
                    if (closeView instanceof ImageView) {
                        ((ImageView) closeView).setImageResource(customResId);
                    } else {
                        closeView.setBackgroundResource(customResId);
                    }
                }
            }
        } catch (Exception e) {

        }

        // The listener reads closeCallBack when clicked, so a callback set after this call still
        // takes effect.
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (closeCallBack != null) {
                        closeCallBack.onClose();
                    }
                }
            });
        }
    }

    /**
     * 显示进度提示loading框，禁用关闭按钮
     */
    public void showLoading() {
        LinearLayout llLoadingPoint = findView(ZimResourceIds.ViewIds.loadingLayout);
        if (llLoadingPoint != null) {
            // If the loading layout is already visible the method returns early and leaves the
            // close button as it is. If the layout is missing, the button is still disabled.
            if (llLoadingPoint.getVisibility() != View.VISIBLE) {
                llLoadingPoint.setVisibility(View.VISIBLE);
            } else {
                return;
            }
        }
        View closeButton = getCloseButton();
        if (closeButton != null) {
            closeButton.setEnabled(false);
        }
    }

    /**
     * 隐藏进度提示loading框
     */
    public void hideLoading() {
        LinearLayout llLoadingPoint = findView(ZimResourceIds.ViewIds.loadingLayout);
        if (llLoadingPoint != null) {
            llLoadingPoint.setVisibility(View.GONE);
        }
        // Unlike showLoading, this always re-enables the close button, even when the loading
        // layout is missing.
        View closeButton = getCloseButton();
        if (closeButton != null) {
            closeButton.setEnabled(true);
        }
    }

    @Override
    public void onCameraPreviewBegin() {
        // Preview start reveals the preview-start layout and the close button, which the layout
        // may have hidden until now.
        LinearLayout llPreviewStart = findView(ZimResourceIds.ViewIds.previewStartLayout);

        if (llPreviewStart != null) {
            llPreviewStart.setVisibility(View.VISIBLE);
        }

        View closeButton = getCloseButton();
        if (closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCameraPreviewEnd() {
        // Brings the progress ring back to zero and its default gradient once the preview ends.
        resetProgress(true);
    }

    @Override
    public void onTimeChanged(int leftMs, int totalMs) {
        RoundProgressBar progressBar = getProgressBar();
        if (progressBar != null) {
            String color = ZimUiConfig.progressColor;
            if (color != null) {
                progressBar.setGradientColor(Color.parseColor(color));
            }
            // Progress counts elapsed time. Example: totalMs 10000 and leftMs 3000 give max 10000
            // and progress 7000, so the ring is 70% full.
            progressBar.setMax(totalMs);
            progressBar.setProgress(totalMs - leftMs);
        }
    }

    @Override
    public void onFaceTipsUpdateFace(String tips, String bottomTips) {
        TextView tipsView = getTipsView();
        // Empty tip strings never clear the current text; they leave the previous tip on screen.
        if (tipsView != null && !TextUtils.isEmpty(bottomTips)) {
            tipsView.setText(bottomTips);
        }
        TextView titleView = getTitleView();
        // tips replaces the title only when no fixed title is configured in ZimUiConfig.titleText.
        if (titleView != null && !TextUtils.isEmpty(tips) && TextUtils.isEmpty(ZimUiConfig.titleText)) {
            titleView.setText(tips);
        }
    }


    @Override
    public void onPhotinusColorUpdate(int color) {
        CircleHoleView clipView = findView(ZimResourceIds.ViewIds.circleHole);
        if (clipView != null) {
            // Recolours the mask around the hole for each colour step of the Photinus phase.
            clipView.setMaskColor(color);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated and initialised only the first time. Later calls return the same
        // view, keeping its current state.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(getLayoutResId(), container, false);
            } catch (Throwable e) {
                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "ToygerActivityInit", "msg", Log.getStackTraceString(e));
            }
            // If the inflate above throws, the error is recorded and rootView is still null when
            // initViews runs.
            initViews();
        } else {
            // A view can have only one parent, so the kept rootView is first detached from its old
            // container before the framework adds it again.
            ViewParent parent = rootView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onVerifyBegin() {
        // Verification shows the progress ring and the loading layout; showLoading also disables
        // the close button.
        setProgressHidden(false);
        showLoading();
    }

    /**
     * The gradient is always reset to its default. The value goes back to 0 only when resetValue
     * is true.
     */
    public void resetProgress(boolean resetValue) {
        RoundProgressBar roundProgressBar = getProgressBar();
        if (roundProgressBar != null) {
            roundProgressBar.resetGradientColor();
            if (resetValue) {
                roundProgressBar.setProgress(0);
            }
        }
    }

    /**
     * true hides the ring with GONE, freeing its layout space; false makes it visible.
     */
    public void setProgressHidden(boolean checkHide) {
        View roundProgressBar = getProgressBar();
        if (roundProgressBar != null) {
            if (!checkHide) {
                roundProgressBar.setVisibility(View.VISIBLE);
            } else {
                roundProgressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onVerifyEnd() {
        // The ring is left visible at zero, and hideLoading re-enables the close button.
        resetProgress(true);
        setProgressHidden(false);
        hideLoading();
    }

    @Override
    public boolean onBackPressed() {
        // Always returns false, without touching any view.
        return false;
    }

    @Override
    public void onRetry(int retryType) {
        // Unlike resetProgress, this applies the configured progress colour again instead of the
        // default gradient, then starts the ring from 0.
        RoundProgressBar roundProgressBar = getProgressBar();
        if (roundProgressBar != null) {
            String color = ZimUiConfig.progressColor;
            if (color != null) {
                roundProgressBar.setGradientColor(Color.parseColor(color));
            }
            roundProgressBar.setProgress(0);
        }
    }

    @Override
    public boolean hasShowMessageBox() {
        // A missing overlay counts as no message box being shown.
        CommAlertOverlay alertOverlay = getAlertOverlay();
        return alertOverlay != null && alertOverlay.getVisibility() == View.VISIBLE;
    }

    @Override
    public void hideMessageBox() {
        CommAlertOverlay alertOverlay = getAlertOverlay();
        if (alertOverlay != null && alertOverlay.getVisibility() == View.VISIBLE) {
            alertOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onMessageBoxShow(String title, String content, String positiveText, String negativeText, final IZimFragmentCallBack.MessageBoxCallBack boxCallback) {
        // Each non-empty text first goes through the matching custom listener hook. A non-empty
        // result replaces the text, and the overlay gets a flag saying the text came from the
        // listener.
        CommAlertOverlay alertOverlay = getAlertOverlay();
        if (alertOverlay != null) {
            ZIMUICustomListener zimResProvider = ZimContext.current.customListener;
            if (!TextUtils.isEmpty(title)) {
                boolean alertByResProvider = false;
                if (zimResProvider != null) {
                    String titleByZimResProvider = zimResProvider.onAlertTitle(title);
                    if (!TextUtils.isEmpty(titleByZimResProvider)) {
                        title = titleByZimResProvider;
                        alertByResProvider = true;
                    }
                }
                alertOverlay.setTitle(title, alertByResProvider);
            }


            if (!TextUtils.isEmpty(content)) {
                boolean alertContentByResProvider = false;
                if (zimResProvider != null) {
                    String contentByZimResProvider = zimResProvider.onAlertMessage(content);
                    if (!TextUtils.isEmpty(contentByZimResProvider)) {
                        content = contentByZimResProvider;
                        alertContentByResProvider = true;
                    }
                }
                alertOverlay.setMessage(content, alertContentByResProvider);
            } else {
                // Empty content is still passed on, so a message left from an earlier box does not
                // remain.
                alertOverlay.setMessage(content, false);
            }

            if (!TextUtils.isEmpty(negativeText)) {
                // A non-empty negativeText calls setButtonType(true) and sets the cancel text; an
                // empty one calls setButtonType(false).
                alertOverlay.setButtonType(true);
                boolean alertCancelBtnByResProvider = false;
                if (zimResProvider != null) {
                    String cancelBtnByZimResProvider = zimResProvider.onAlertCancelButton(negativeText);
                    if (!TextUtils.isEmpty(cancelBtnByZimResProvider)) {
                        negativeText = cancelBtnByZimResProvider;
                        alertCancelBtnByResProvider = true;
                    }
                }
                alertOverlay.setCancelText(negativeText, alertCancelBtnByResProvider);
            } else {
                alertOverlay.setButtonType(false);
            }

            // With an empty positiveText, the confirm text is left as the overlay already had it.
            if (!TextUtils.isEmpty(positiveText)) {
                boolean positiveBtnByResProvider = false;
                if (zimResProvider != null) {
                    String positiveBtnByZimResProvider = zimResProvider.onAlertOKButton(positiveText);
                    if (!TextUtils.isEmpty(positiveBtnByZimResProvider)) {
                        positiveText = positiveBtnByZimResProvider;
                        positiveBtnByResProvider = true;
                    }
                }
                alertOverlay.setConfirmText(positiveText, positiveBtnByResProvider);
            }

            alertOverlay.setVisibility(View.VISIBLE);
            // The listener is replaced on every call, so only the most recent boxCallback receives
            // clicks; confirm is mapped to onOK.
            alertOverlay.setCommAlertOverlayListener(new CommAlertOverlay.CommAlertOverlayListener() {


                @Override
                public void onCancel() {
                    if (boxCallback != null) {
                        boxCallback.onCancel();
                    }

                }

                @Override

                public void onConfirm() {
                    if (boxCallback != null) {
                        boxCallback.onOK();
                    }
                }
            });
            // true tells the caller the box is shown; false means the layout has no alert overlay.
            return true;
        }
        return false;
    }


    @Override
    public void onPhotinusBegin() {
        TextView tipsView = getTipsView();
        if (tipsView != null) {
            // INVISIBLE hides the tips text but keeps its space, so the layout around it does not
            // shift.
            tipsView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * No view changes when the Photinus phase ends, so the tips view hidden at its start stays
     * hidden here.
     */
    @Override
    public void onPhotinusEnd() {

    }
}
