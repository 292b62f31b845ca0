/*
 * Draws one page of the payment pager. An image resource and a header text, given through setters
 * before the page is added, are placed into the inflated layout when the view is created and are
 * saved in instance state for a page the system makes again.
 */
package com.galbeto.kafe.Views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galbeto.kafe.R;

public class PaymentSubFragment extends Fragment {

    /**
     * Drawable resource id; 0 until setImage is called.
     */
    private int imgRes;
    private String headerText = "";
    private String bodyText = "";
    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page made again by the system keeps the image and header its setters gave.
        if (savedInstanceState != null) {
            imgRes = savedInstanceState.getInt("imgRes");
            headerText = savedInstanceState.getString("headerText");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the two values the view draws, under the keys onCreate reads back.
        outState.putInt("imgRes", imgRes);
        outState.putString("headerText", headerText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.payment_sub_item, null);

        imageView = rootView.findViewById(R.id.introImageView);
        // Values are read here rather than in the setters, so setters called after the view exists
        // do not change it.
        imageView.setImageResource(imgRes);

        TextView headerTextView = rootView.findViewById(R.id.tvHeader);
        headerTextView.setText(headerText);

        return rootView;
    }

    public void setImage(int res){
        imgRes = res;
    }

    public void setHeaderText(String text){
        headerText = text;
    }

    public void setBodyText(String text){
        bodyText = text;
    }
}
