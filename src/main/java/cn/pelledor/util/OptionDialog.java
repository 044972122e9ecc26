/*
 * Builds and shows the app's dialogs and hands each one back already showing, so the caller can
 * dismiss it later. The message, custom-view and select dialogs all go through build, which
 * inflates one shared layout with every part hidden and reveals only the title, buttons and
 * divider it is given text for. The show methods then fill the message or content slot and call
 * show last. A button click goes to the caller's listener with the dialog and the button constant,
 * and closing the dialog then rests with that listener.
 */
package cn.pelledor.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelledor.R;

import java.util.List;

/**
 * Dialog factory. The message, custom-view and select dialogs share layout view_custom_dialog;
 * a button whose text is null is hidden. A button with a listener leaves dismissing to that
 * listener, a button without one dismisses the dialog.
 */
public class OptionDialog {

    /**
     * Delegates with cancelable true, so the back key closes the dialog.
     */
    public static Dialog showSingleDialog(Context context, String title, String msg, String okText,
            String cancelText, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener) {
        return showSingleDialog(context, title, msg, okText, cancelText, okListener, cancelListener,
                true);
    }

    public static Dialog showSingleDialog(Context context, String title, String msg, String okText,
            String cancelText, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener, boolean cancelable) {
        Dialog dialog = build(context, title, okText, cancelText, okListener, cancelListener);
        // build reveals only the title and buttons, so the message view has to be filled and made
        // visible here.
        TextView message = (TextView) dialog.findViewById(R.id.message);
        message.setText(msg);
        message.setVisibility(View.VISIBLE);
        // With false, back no longer closes the dialog, which leaves that to the buttons or the
        // caller.
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    public static Dialog showCustomViewDialog(Context context, String title, View content,
            String okText, String cancelText, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener) {
        Dialog dialog = build(context, title, okText, cancelText, okListener, cancelListener);
        setContent(dialog, content);
        dialog.show();
        return dialog;
    }

    /**
     * A list of items; the listener gets the item's position as its id.
     */
    public static Dialog showSelectDialog(Context context, List<String> items,
            AdapterView.OnItemClickListener listener, final View.OnClickListener cancelListener) {
        // All nulls leave the title, both buttons and the divider hidden. The cancel button is
        // wired by hand below because its listener is a View.OnClickListener, not a
        // DialogInterface one.
        final Dialog dialog = build(context, null, null, null, null, null);
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
        // Tapping an item does not dismiss the dialog; the item listener has to do that with the
        // returned dialog.
        list.setOnItemClickListener(listener);
        setContent(dialog, list);
        TextView cancel = (TextView) dialog.findViewById(R.id.negativeButton);
        cancel.setText("取消");
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A given cancel listener receives only the clicked view, so it must dismiss the
                // dialog itself through the returned reference.
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                } else {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * The content at the bottom of the screen, for menus that have their own cancel item.
     */
    public static Dialog showMenu(Context context, View content) {
        BottomDialog dialog = new BottomDialog(context);
        dialog.addContentView(content);
        dialog.show();
        return dialog;
    }

    /**
     * The content alone in a plain dialog that back or a touch outside closes.
     */
    public static Dialog showSimpleDialog(Context context, View content) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background keeps the platform's default dialog frame from drawing
        // around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(content);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }

    private static Dialog build(Context context, String title, String okText, String cancelText,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Same no-title, transparent window as showSimpleDialog, so the inflated layout alone
        // gives the look.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Inflating with a null root drops the layout_ attributes of the layout's root view, and
        // setContentView then sizes it to fill the window.
        dialog.setContentView(LayoutInflater.from(context).inflate(R.layout.view_custom_dialog, null));
        // With no title, the title and the line under it stay hidden, as in the select dialog.
        if (title != null) {
            ((TextView) dialog.findViewById(R.id.c_title)).setText(title);
            dialog.findViewById(R.id.c_title).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.c_top_line).setVisibility(View.VISIBLE);
        }
        setButton(dialog, R.id.positiveButton, okText, okListener, DialogInterface.BUTTON_POSITIVE);
        setButton(dialog, R.id.negativeButton, cancelText, cancelListener,
                DialogInterface.BUTTON_NEGATIVE);
        // The line between the buttons shows only when both have text; a lone button gets none.
        if (okText != null && cancelText != null) {
            dialog.findViewById(R.id.dialog_line).setVisibility(View.VISIBLE);
        }
        return dialog;
    }

    /**
     * Null text returns before any setup, so the button stays hidden and has no click handler.
     * which is BUTTON_POSITIVE or BUTTON_NEGATIVE, so one listener can tell the two buttons apart.
     */
    private static void setButton(final Dialog dialog, int id, String text,
            final DialogInterface.OnClickListener listener, final int which) {
        if (text == null) {
            return;
        }
        TextView button = (TextView) dialog.findViewById(id);
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(dialog, which);
                } else {
                    dialog.dismiss();
                }
            }
        });
    }

    private static void setContent(Dialog dialog, View content) {
        ViewGroup container = (ViewGroup) dialog.findViewById(R.id.content);
        // A view can have only one parent and addView throws if it already has one, so a view
        // reused from an earlier dialog is detached first.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        container.addView(content);
        container.setVisibility(View.VISIBLE);
    }
}
