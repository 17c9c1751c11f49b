/*
 * Adds a vertical panel to the bottom of the camera page's root layout, holding the wish title,
 * the question, the answer title and a record button. The button toggles answering. While idle, a
 * press calls startRecordWish and switches to the stop label only if that returns true. While
 * answering, a press calls endRecordWish and returns to the start label. Callers push the content
 * with onWishContentUpdate, choose a wish with onWishVerify and an item with onWishItemVerify, and
 * enable or disable the button. The trigger callback must be set before the first click.
 */
package zim.ui.fragment;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.wish.api.IZimWishFragment;

import g4.ZimResourceIds;
import res.R;

/**
 * The wish page: the camera page with the wish title, the current question, its answer title,
 * and a button that starts and stops the answer.
 */
public class ZimWishFragment extends ZimCameraFragment implements IZimWishFragment {
    public TextView wishTitleView;
    public TextView questionView;
    public TextView answerTitleView;
    public Button recordButton;
    public WishContent wishContent;
    public Wish wish;
    public IWishCallBack wishCallBack;
    public boolean answering;

    @Override
    public void initViews() {
        // The parent builds the root layout first, and findView below depends on it.
        super.initViews();
        LinearLayout panel = new LinearLayout(getActivity());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        wishTitleView = new TextView(getActivity());
        questionView = new TextView(getActivity());
        answerTitleView = new TextView(getActivity());
        recordButton = new Button(getActivity());
        panel.addView(wishTitleView);
        panel.addView(questionView);
        panel.addView(answerTitleView);
        panel.addView(recordButton);
        ((ViewGroup) findView(ZimResourceIds.ViewIds.rootLayout)).addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If startRecordWish returns false, the state and label stay as they are, so the
                // next click tries to start again.
                if (answering) {
                    wishCallBack.endRecordWish();
                    setAnswering(false);
                } else if (wishCallBack.startRecordWish()) {
                    setAnswering(true);
                }
            }
        });
        // The page starts idle, with the start label, reset progress and a disabled button, until
        // onWishStatusEnable runs.
        onWishItemReset();
        onWishStatusDisable();
    }

    private void setAnswering(boolean answering) {
        this.answering = answering;
        // The label comes from a string resource id, so it follows the activity's locale.
        recordButton.setText(answering ? R.string.WISH_STOP : R.string.WISH_START);
    }

    @Override
    public void onWishContentUpdate(WishContent wishContent) {
        this.wishContent = wishContent;
    }

    @Override
    public void onWishVerify(int wishIndex) {
        // onWishContentUpdate must have run first. Choosing a wish always shows its first item.
        wish = wishContent.getWishes().get(wishIndex);
        wishTitleView.setText(wish.getWishTitle());
        onWishItemVerify(0);
    }

    @Override
    public void onWishItemVerify(int itemIndex) {
        // itemIndex indexes the current wish's content list; an index outside that list throws.
        Item item = wish.getContent().get(itemIndex);
        questionView.setText(item.getQuestion());
        answerTitleView.setText(item.getAnswerTitle());
    }

    @Override
    public void onWishItemCompleted(int itemIndex) {
    }

    @Override
    public void onWishItemReset() {
        // Only the page state resets; endRecordWish is not called here.
        setAnswering(false);
        resetProgress(true);
    }

    @Override
    public void onWishStatusEnable() {
        recordButton.setEnabled(true);
    }

    @Override
    public void onWishStatusDisable() {
        recordButton.setEnabled(false);
    }

    @Override
    public void setWishTriggerCallBack(IWishCallBack callBack) {
        wishCallBack = callBack;
    }
}
