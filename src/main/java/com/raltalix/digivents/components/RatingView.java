/*
 * Shows a caption above a row of touchable stars whose starting rating comes from locally stored
 * rates keyed by content type and id. Touching a star fills it and all stars before it. Releasing
 * opens a dialog whose first listener queues the rating in the StatsManager singleton and saves it
 * locally, while the second clears it. Only the three-argument constructor builds the stars, and
 * it hides the view when ConfigConstants disables content rating.
 */
package com.raltalix.digivents.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.Valutazione;
import com.raltalix.digivents.fontawesome.TextAwesome;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.IOException;
import java.util.Map;

public class RatingView extends LinearLayout {
    /**
     * 0 when nothing is stored or after cancelling; otherwise the 1-based count of filled stars.
     */
    private int mMaxRating;
    private int mRate;
    private long mCurrent;
    private StatsManager.StatsType mType;
    private TextAwesome[] tvStars;

    public RatingView(Context context, long idCurrent, StatsManager.StatsType type) {
        super(context);
        mMaxRating = (int) ConfigConstants.MAX_RATING;
        tvStars = new TextAwesome[mMaxRating];
        mCurrent = idCurrent;
        mType = type;

        // The key is the enum name, a colon and the id, e.g. AGENDA and 42 give AGENDA:42; without
        // an entry mRate stays 0.
        Map<String, Integer> map = IoUtils.readRates();
        Integer rate = map.get(mType + ":" + mCurrent);
        if (rate != null) {
            mRate = rate.intValue();
        }
        // Runs after mRate is set, since it draws that rating into the stars.
        init();
        if (ConfigConstants.ALLOW_CONTENT_RATING) {
            setVisibility(View.VISIBLE);
        }
        else {
            setVisibility(View.GONE);
        }
    }

    /**
     * These inflation constructors skip init, so they add no stars, caption or background.
     */
    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RatingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init() {
        setOrientation(VERTICAL);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lp.leftMargin = (int) (5 * Utility.getDensity(null));
        lp.rightMargin = (int) (5 * Utility.getDensity(null));
        lp.bottomMargin = (int) (25 * Utility.getDensity(null));
        lp.topMargin = (int) (5 * Utility.getDensity(null));

        Point size = Utility.getDisplaySize(null);
        // A quarter of the display width on each side leaves the stars about the middle half: 1080
        // px wide gives 270 px per side and 540 px of stars.
        int pad = size.x / 4;

        setLayoutParams(lp);

        LinearLayout llRate = new LinearLayout(getContext());
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = pad;
        lp.rightMargin = pad;
        llRate.setLayoutParams(lp);

        GradientDrawable gd = new GradientDrawable();
        gd.setGradientType(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(7f * Utility.getDensity(null));
        gd.setColor(Utility.creaColoreCelle(Color.WHITE));
        setBackgroundDrawable(gd);

        for (int i=0; i<mMaxRating; i++) {
            TextAwesome ta = new TextAwesome(getContext());
            ta.setGravity(Gravity.CENTER);
            ta.setClickable(true);
            ta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
            LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Equal weights split the row, e.g. five stars in 540 px get 108 px each.
            lp1.weight = 1;
            ta.setLayoutParams(lp1);
            ta.setOnTouchListener(new RatingView.OnTouchListener());
            // The first mRate stars are filled and the rest outlined: mRate 3 of 5 gives three
            // full stars then two empty ones.
            if (mRate <= 0) {
                ta.setText(R.string.fa_star_o);
            }
            else if ((i+1) <= mRate){
                ta.setText(R.string.fa_star);
            }
            else {
                ta.setText(R.string.fa_star_o);
            }
            llRate.addView(ta);
            tvStars[i] = ta;
        }

        TextView tv = new TextView(getContext());
        LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp1.leftMargin = (int) (5 * Utility.getDensity(null));
        lp1.rightMargin = (int) (5 * Utility.getDensity(null));
        lp1.bottomMargin = (int) (5 * Utility.getDensity(null));;
        lp1.topMargin = (int) (5 * Utility.getDensity(null));;
        tv.setTextAppearance(getContext(), R.style.FontTextLista);
        tv.setLayoutParams(lp1);
        tv.setGravity(Gravity.CENTER);
        tv.setText(R.string.rate);

        addView(tv);
        addView(llRate);


        // Called after the caption and stars are added, so they are already in the view tree when
        // the font is applied.
        Utility.setAppFont(this, getContext());

    }

    class OnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int act = event.getAction();
            int width = v.getWidth();
            float x = event.getX();

            switch (act) {
                // Down and move events go to the star that received the down event, so the rate
                // is the index of that star, set by a plain tap too.
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE: {
                    int i;
                    for (i=0;i<tvStars.length;i++) {
                        if (tvStars[i] == v) {
                            break;
                        }
                    }
                    // Touching the third star gives i 2 and mRate 3, so stars 0 to 2 are filled
                    // and the rest outlined.
                    mRate = i+1;
                    Log.d("RATING", i+"");
                    for (int j=0;j<tvStars.length;j++) {
                        if (j <= i) {
                            tvStars[j].setText(R.string.fa_star);
                        }
                        else {
                            tvStars[j].setText(R.string.fa_star_o);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Every release opens this dialog, so each tap needs confirmation before
                    // anything is queued or saved.
                    Utility.showInputDialog(getContext(), R.string.send_rate, null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The rating goes out with an empty comment on the next
                                    // StatsManager.send; the local save lets a later RatingView
                                    // for the same type and id start from it, and a failed save is
                                    // only printed.
                                    Valutazione val = new Valutazione(getContext(), mCurrent, mType, mRate, "");
                                    StatsManager.getInstance().addRate(val);
                                    try {
                                        IoUtils.saveRates(mType, mCurrent, mRate);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the shown stars and mRate reset; a rating saved earlier
                                    // stays in storage.
                                    mRate = 0;
                                    for (int j=0;j<tvStars.length;j++) {
                                        tvStars[j].setText(R.string.fa_star_o);
                                    }
                                }
                            });


                    break;
                }
            }

            // Returning true, including for ACTION_DOWN, makes Android deliver the later move and
            // up events to this star.
            return (true);
        }
    }

}
