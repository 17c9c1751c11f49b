/*
 * Builds the message box in code, not from a layout: a vertical stack of title, message and a row
 * holding cancel and then confirm. A click on either button first hides the whole overlay and then
 * reports cancel or confirm to the listener given to setCommAlertOverlayListener, if there is one.
 * The four text setters only change text, and setButtonType decides whether cancel appears.
 */
package com.alipay.face.ui.overlay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Message box: title, message, and a cancel and a confirm button. Either button hides the box
 * and tells the listener.
 */
public class CommAlertOverlay extends LinearLayout implements View.OnClickListener {
    public final TextView titleView;
    public final TextView messageView;
    public final Button cancelButton;
    public final Button confirmButton;
    private CommAlertOverlayListener listener;

    public CommAlertOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        messageView = new TextView(context);
        cancelButton = new Button(context);
        confirmButton = new Button(context);
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(cancelButton);
        buttons.addView(confirmButton);
        addView(titleView);
        addView(messageView);
        addView(buttons);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Hiding comes before the listener runs, so a listener that makes the box visible again
        // leaves it showing.
        setVisibility(GONE);
        // Any clicked view other than cancelButton counts as confirm; without a listener, the
        // click only hides the box.
        if (listener != null && v == cancelButton) {
            listener.onCancel();
        } else if (listener != null) {
            listener.onConfirm();
        }
    }

    /**
     * Sets the title; the flag tells that the custom listener gave the text.
     */
    public void setTitle(String title, boolean custom) {
        titleView.setText(title);
    }

    public void setMessage(String message, boolean custom) {
        messageView.setText(message);
    }

    public void setCancelText(String cancelText, boolean custom) {
        cancelButton.setText(cancelText);
    }

    public void setConfirmText(String confirmText, boolean custom) {
        confirmButton.setText(confirmText);
    }

    /**
     * true shows both buttons, false the confirm button alone.
     */
    public void setButtonType(boolean twoButtons) {
        // Only the cancel button's visibility changes; confirm keeps whatever visibility it had.
        cancelButton.setVisibility(twoButtons ? VISIBLE : GONE);
    }

    public void setCommAlertOverlayListener(CommAlertOverlayListener listener) {
        this.listener = listener;
    }

    public interface CommAlertOverlayListener {
        void onCancel();

        void onConfirm();
    }
}
