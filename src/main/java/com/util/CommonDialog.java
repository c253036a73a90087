/*
 * A Dialog built from a caller-supplied layout and theme. A Builder collects the title, body text,
 * button labels and click listeners. create() inflates the layout, fills the views whose ids are
 * title, content, confirm and cancel, and returns the dialog without showing it. Each setter
 * returns the builder so calls can chain, and create() uses whatever has been set when it is
 * called.
 */
package com.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rnfs.R;

public class CommonDialog extends Dialog {
    public CommonDialog(@NonNull Context context) {
        super(context);
    }

    public CommonDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private Context mContext;
        private String mTitle;
        private String mContentStr;
        private View.OnClickListener mConfirmClickListener;
        private View.OnClickListener mCancelClickListener;
        private int mLayout;
        private int mStyle;
        private String mLeftText;
        private String mRightText;

        /**
         * layout is the resource that create() inflates, and style is the theme id passed to the
         * dialog constructor.
         */
        public Builder(Context context, int layout, int style) {
            this.mContext = context;
            this.mLayout = layout;
            this.mStyle = style;
        }

        /**
         * The int overloads resolve a string resource through the builder's context and cast the
         * CharSequence to String.
         */
        public Builder setTitle(int title) {
            this.mTitle = (String) mContext.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.mTitle = title;
            return this;
        }

        public Builder setContentString(int message) {
            this.mContentStr = (String) mContext.getText(message);
            return this;
        }

        public Builder setContentString(String message) {
            mContentStr = message;
            return this;
        }

        public Builder setOnConfirmClick(View.OnClickListener listener) {
            mConfirmClickListener = listener;
            return this;
        }

        public Builder setOnCancelClick(View.OnClickListener listener) {
            mCancelClickListener = listener;
            return this;
        }

        public Builder setLeftText(String text) {
            mLeftText = text;
            return this;
        }
        public Builder setRightText(String text) {
            mRightText = text;
            return this;
        }
        /**
         * Only fields that were set touch the layout. A null title or content leaves that TextView
         * as inflated. A button gets its label and listener only when its listener is non-null:
         * confirm takes the right text and cancel takes the left text.
         */
        public CommonDialog create() {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final CommonDialog dialog = new CommonDialog(mContext, mStyle);
            View layout = inflater.inflate(mLayout, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            if (mTitle != null) {
                ((TextView) layout.findViewById(R.id.title))
                        .setText(mTitle);
            }
            if (mContentStr != null) {
                ((TextView) layout.findViewById(R.id.content))
                        .setText(mContentStr);
            }
            if (mConfirmClickListener != null) {
                Button confirm = layout.findViewById(com.galrenex.R.id.confirm);
                confirm.setText(mRightText);
                confirm.setOnClickListener(mConfirmClickListener);
            }
            if (mCancelClickListener != null) {
                Button cancel = layout.findViewById(com.galrenex.R.id.cancel);
                cancel.setText(mLeftText);
                cancel.setOnClickListener(mCancelClickListener);
            }
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
