/*
 * Draws a horizon aid: a bird image sits over two horizon marks, is rotated by roll and is shifted
 * up or down by nose angle. The first setAttitude call records where the bird was laid out and
 * works out a pixel-per-degree scale. Later calls move the bird relative to that recorded base.
 * Selection state and VR scaling are passed on to the child views.
 */
package com.aldero.tellofpv.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aldero.tellofpv.R;

// horizon visual aid
public class BirdyView extends RelativeLayout {
    private boolean vrMode = false;
    private ImageView birdView;
    private View horizonLeftView;
    private View horizonRightView;
    private Context context;
    /**
     * Laid-out Y of the bird, captured once; zero means not yet captured.
     */
    private float baseY;
    private float centerY;
    double scale;

    public BirdyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_birdy, this, true);
        birdView = findViewById(R.id.bird);
        horizonLeftView = findViewById(R.id.horizonL);
        horizonRightView = findViewById(R.id.horizonR);
    }

    public void setAttitude(double fuselageRoll, double noseAngle) {
        // If the bird really is laid out at Y 0, this capture runs again on every call.
        if (baseY == 0){
            baseY = birdView.getY();
            centerY=getHeight()/2;
            // Thirty units of nose angle span half the view height; a height of 300 gives centerY
            // 150 and scale 5, so a nose angle of 10 lifts the bird 50 px.
            scale=centerY/30;
        }

        birdView.setRotation((float) fuselageRoll);
        // A positive nose angle gives a smaller Y, which moves the bird up the screen.
        birdView.setY(baseY - (float) (scale * noseAngle));
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        birdView.setSelected(selected);
        horizonLeftView.setSelected(selected);
        horizonRightView.setSelected(selected);
    }

    public void setVrMode(boolean vrMode){
        this.vrMode = vrMode;
        // VR eyes keep the bird at natural size; elsewhere it is stretched 2x wide and 3x tall.
        if(vrMode) {
            birdView.setScaleX(1);
            birdView.setScaleY(1);

        } else {
            birdView.setScaleX(2);
            birdView.setScaleY(3);
        }
    }
}
