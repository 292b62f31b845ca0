/*
 * Shows one intro page made of an image, a header and a body text, which the host sets through the
 * setters before the view is built. onCreateView copies the three fields into the inflated layout.
 * The fields are written to the saved-state bundle and read back in onCreate. A setter called
 * after onCreateView changes only the field, not the text or image already on screen.
 */
package com.galbeto.kafe.Fragments.SignIn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galbeto.kafe.R;

public class IntroFragment extends Fragment {
    private ImageView imageView;
    /**
     * Drawable resource id; it stays 0 when setImage is never called.
     */
    private int imgRes;
    private String headerText = "";
    private String bodyText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page made again by the system keeps the content its setters gave.
        if (savedInstanceState != null) {
            imgRes = savedInstanceState.getInt("imgRes");
            headerText = savedInstanceState.getString("headerText");
            bodyText = savedInstanceState.getString("bodyText");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("imgRes", imgRes);
        outState.putString("headerText", headerText);
        outState.putString("bodyText", bodyText);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, so the layout attributes of its root are not
        // resolved against container.
        View view = inflater.inflate(R.layout.intro_image_item, null);
        imageView = view.findViewById(R.id.introImageView);

        imageView.setImageResource(imgRes);
        TextView header = view.findViewById(R.id.tvHeader);
        TextView tvBody = view.findViewById(R.id.tvBody);

        header.setText(headerText);
        tvBody.setText(bodyText);

        return view;
    }

    public void setImage(int imgRes) {
        this.imgRes = imgRes;

    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }
}
