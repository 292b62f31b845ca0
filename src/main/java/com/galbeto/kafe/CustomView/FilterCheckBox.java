/*
 * A check box that carries a BaseDataItem and shows the item's parameter value as its label, so
 * that a checked box can be mapped back to its item through getItem.
 */
package com.galbeto.kafe.CustomView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.galbeto.kafe.Models.BaseDataItem;

public class FilterCheckBox extends AppCompatCheckBox {

    private BaseDataItem baseDataItem;

    public FilterCheckBox(Context context) {
        super(context);
        init(context);
    }

    public FilterCheckBox(Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context);
    }

    public FilterCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }



    public void init(Context context) {
        // The left padding is 10 raw pixels, not dp. The font is loaded from assets on every
        // construction.
        setPadding(10,0,0,0);
        setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/Montserrat-Light.ttf"));

    }

    /**
     * The item must be non-null, since its value is read immediately for the label.
     */
    public void setBaseDataItem(BaseDataItem baseDataItem){
        this.baseDataItem = baseDataItem;
        setText(baseDataItem.getParamValue());
    }


    /**
     * Returns null until setBaseDataItem has been called.
     */
    public BaseDataItem getItem(){
        return baseDataItem;
    }


}
