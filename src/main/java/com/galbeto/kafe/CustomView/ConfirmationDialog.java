/*
 * Builds a configurable confirmation or notification popup as a dialog fragment. Callers set the
 * texts, the icon or image URL, the notification flag and the listener through the setters before
 * the dialog is shown, because onCreateDialog reads these fields when it builds the dialog. The
 * title and text are copied into the layout. A remote image is loaded with Glide and drawn as a
 * circle; otherwise the icon resource is used. In notification mode the accept button is hidden,
 * and the cancel button, labelled OK, reports to the listener.
 */
package com.galbeto.kafe.CustomView;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.galbeto.kafe.Listeners.OnButtonClicked;
import com.galbeto.kafe.R;

public class ConfirmationDialog extends AppCompatDialogFragment {


    /**
     * May be null. It receives the value 1 from the accept button, and from the cancel button when
     * in notification mode.
     */
    private OnButtonClicked onButtonClicked;
    private String acceptText;
    private String cancelText;
    private String title;
    private String text;
    private String imageUrl;

    /**
     * Drawable resource shown only when imageUrl is null. It stays 0 unless setIconRes is called.
     */
    private int iconRes;
    private boolean isNotification = false;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        // The full-screen app theme plus the transparent window background set below leave only
        // the popup layout's own background visible.
        final AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.AppTheme);
        dialog.setTitle("");
        dialog.setContentView(R.layout.confirmation_popup);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView title = dialog.findViewById(R.id.tvTitle);
        TextView cancel = dialog.findViewById(R.id.tvCancel);
        TextView accept = dialog.findViewById(R.id.tvAccapt);
        TextView description = dialog.findViewById(R.id.tvDescription);
        ImageView imageView = dialog.findViewById(R.id.imImage);


        LinearLayout butCancel = dialog.findViewById(R.id.butCancel);
        LinearLayout butAccept = dialog.findViewById(R.id.butAccept);


        // Null title or text fields show as empty text.
        title.setText(this.title);
        description.setText(text);

        // A non-null URL takes precedence over iconRes. The image view stays empty until Glide
        // delivers the bitmap.
        if(imageUrl == null){
            imageView.setImageResource(iconRes);
        } else {
            Glide.with(getContext()).asBitmap().load(imageUrl).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    // Wraps the loaded bitmap so it is drawn clipped to a circle.
                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), resource);
                    dr.setCircular(true);
                    imageView.setImageDrawable(dr);
                }
            });
        }





        butCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In notification mode this is the only button, so it runs the registered listener.
                if(isNotification && onButtonClicked!=null){
                    onButtonClicked.onButtonClicked(1);
                }
                dismiss();
            }
        });

        butAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a listener the click is ignored and the dialog stays open.
                if(onButtonClicked!=null){
                    onButtonClicked.onButtonClicked(1);
                    dismiss();
                }
            }
        });

        // Custom labels are applied only when set; otherwise the layout's default texts remain.
        if(acceptText!=null){
            accept.setText(acceptText);
        }
        if(cancelText!=null){
            cancel.setText(cancelText);
        }

        // Runs after the custom labels, so notification mode replaces any cancelText with OK.
        if(isNotification){
            butAccept.setVisibility(View.GONE);
            cancel.setText("OK");
        }


        return dialog;
    }


    public void setOnButtonClicked(OnButtonClicked onButtonClicked) {
        this.onButtonClicked = onButtonClicked;
    }

    public void setAcceptText(String acceptText) {
        this.acceptText = acceptText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setNotification(boolean notification) {
        isNotification = notification;
    }
}
