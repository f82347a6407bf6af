/*
 * Shows one map target as a floating overlay made of an icon, a title, a selection ring, a bark
 * indicator and a progress spinner, all inflated from one layout. A target-bound symbol sets its z
 * order by target type. It starts following the target only after add(), which registers it as a
 * target listener and refreshes name, icon and position; remove() takes it off the map and
 * unregisters it. A targetless symbol adds itself to the map at once and is driven only by the
 * setters. setScale resizes the parts by swapping LayoutParams objects and keeps the selection and
 * bark animations aligned with the new size.
 */
package fi.brinotra.bbark.map;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.AreaTarget;
import fi.brinotra.bbark.target.ClientTarget;
import fi.brinotra.bbark.target.CollarTarget;
import fi.brinotra.bbark.target.LineTarget;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.SafetyTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetColor;
import fi.brinotra.bbark.target.TargetStyle;
import fi.brinotra.bbark.target.TargetUpdateListener;
import fi.brinotra.bbark.target.TrackDataPoint;
import fi.brinotra.bbark.target.TrackerClientTarget;
import fi.brinotra.bbark.target.TrackerCollarTarget;
import fi.brinotra.bbark.target.UserTarget;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.Map;
import fi.brinotra.mapview.MapOverlay;

public class TargetSymbol extends MapOverlay implements TargetUpdateListener
{
    private final Map map;
    private final TargetBase target;
    private final View view;
    private final View graphics;
    private final AppCompatImageView icon;
    private final TextView title;
    private final AppCompatImageView selection;
    private final AppCompatImageView barkInd;
    private final View progress;

    private static final float SYM_SELECTED_SIZE = Util.dpToPx(110);
    private static final float ICON_SIZE = Util.dpToPx(40);
    private static final float BARKING_SIZE = Util.dpToPx(16);
    private static final float BARKING_TRANSLATION = Util.dpToPx(11);
    private static final float TITLE_OFFSET_WHEN_SELECTED = Util.dpToPx(8);

    /**
     * barkAnimOn is the requested barking state. barkAnim is built on the first request and kept,
     * and its end listener reads barkAnimOn to decide whether to loop.
     */
    private boolean barkAnimOn = false;
    private AnimationSet barkAnim = null;
    private boolean selected = false;

    /**
     * Last scale passed to setScale; setSelected uses it to size the title offset.
     */
    private float scale = 1.0f;
    /**
     * Spare LayoutParams for each scaled view. setScale installs the spare and keeps the replaced
     * object as the next spare, so each view alternates between two instances.
     */
    private ViewGroup.LayoutParams dblSelLp = null;
    private ViewGroup.LayoutParams dblIconLp = null;
    private ViewGroup.LayoutParams dblBarkLp = null;
    private ViewGroup.LayoutParams dblGraphLp = null;

    public TargetSymbol(Context context, TargetBase target, Map map)
    {
        this.map = map;
        LayoutInflater inflater = LayoutInflater.from(context);
        this.view = inflater.inflate(R.layout.view_target_symbol, map, false);
        this.graphics = this.view.findViewById(R.id.symbol_graphics);
        this.icon = (AppCompatImageView)this.view.findViewById(R.id.symbol_icon);
        this.title = (TextView)this.view.findViewById(R.id.symbol_name);
        this.selection = (AppCompatImageView)this.view.findViewById(R.id.symbol_selected);
        this.barkInd = (AppCompatImageView)this.view.findViewById(R.id.symbol_barking);
        this.progress = this.view.findViewById(R.id.symbol_progress);
        this.icon.setClickable(true);
        this.icon.setFocusable(true);
        this.title.setClickable(true);
        this.title.setFocusable(true);
        this.selection.setClickable(false);
        this.target = target;
        // A null name keeps the layout's default text.
        if(target.getName() != null)
            this.title.setText(target.getName());
        // Area and line targets show only their title; the graphics are hidden.
        if(hasIcon()){
            setIcon(target.getStyle(), target.getColor());
        } else {
            this.graphics.setVisibility(View.GONE);
        }
        if(target instanceof MobileTarget) {
            this.selection.setImageResource(R.drawable.sym_compass);
        }
        // User targets get -4, collars -3, clients -2, safety targets -1 and every other type 0.
        int zidx = 0;
        if(target instanceof UserTarget){
            zidx = -4;
        } else if (target instanceof CollarTarget || target instanceof TrackerCollarTarget){
            zidx = -3;
        } else if (target instanceof ClientTarget || target instanceof TrackerClientTarget) {
            zidx = -2;
        } else if(target instanceof SafetyTarget){
            zidx = -1;
        }
        setZIndex(zidx);
        // Without graphics, the whole view is passed where the icon would be.
        setContent(this.view, hasIcon()? this.icon : this.view);
        // Installs the scaled sizes for the first time. The targetless constructor skips this, so
        // its parts keep the layout sizes until setScale is called.
        setScale(1);
    }

    /**
     * Never listens to a target and is already on the map when constructed; calling add() as well
     * calls addOverlay a second time.
     */
    public TargetSymbol(Context context, Map map)
    {
        this.map = map;
        LayoutInflater inflater = LayoutInflater.from(context);
        this.view = inflater.inflate(R.layout.view_target_symbol, map, false);
        this.graphics = this.view.findViewById(R.id.symbol_graphics);
        this.icon = (AppCompatImageView)this.view.findViewById(R.id.symbol_icon);
        this.title = (TextView)this.view.findViewById(R.id.symbol_name);
        this.selection = (AppCompatImageView)this.view.findViewById(R.id.symbol_selected);
        this.barkInd = (AppCompatImageView)this.view.findViewById(R.id.symbol_barking);
        this.progress = this.view.findViewById(R.id.symbol_progress);
        this.target = null;
        setContent(this.view, this.icon);

        map.addOverlay(this);
    }

    public void remove()
    {
        this.map.removeOverlay(this);
        if(this.target != null)
            this.target.removeListener(this);
    }

    public void add()
    {
        // Name, icon and position are refreshed here because changes made while the symbol was not
        // listening were not seen.
        if(this.target != null){
            this.target.addListener(this);
            this.title.setText(this.target.getName());
            setIcon(this.target.getStyle(), this.target.getColor());
            updatePosition();
        }

        this.map.addOverlay(this);
    }

    public void setTitle(String title)
    {
        this.title.setText(title);
    }

    public void setIcon(int icon)
    {
        this.icon.setImageResource(icon);
    }

    public void setIcon(TargetStyle style, TargetColor color)
    {
        // One color filter tints both the icon and the selection ring, so they stay matched.
        this.icon.setImageResource(style.getDrawable());
        this.icon.setColorFilter(color.getFilter());
        this.selection.setColorFilter(color.getFilter());
    }

    public void setBarking(boolean barking)
    {
        // Built once, on the first request to bark. sc1 waits 1000 ms, then grows the icon to 1.5x
        // over 250 ms. sc2 starts at 1250 ms and scales by 1/1.5, so the icon is back at 1.0x when
        // the 1500 ms cycle ends. AnimationSet(false) keeps each part's own interpolator.
        if(this.barkAnim == null && barking){
            Animation sc1 = new ScaleAnimation(1, 1.5f, 1, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            sc1.setDuration(250);
            sc1.setStartOffset(1000);
            sc1.setInterpolator(new AnticipateInterpolator());

            Animation sc2 = new ScaleAnimation(1, 1/1.5f, 1, 1/1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            sc2.setDuration(250);
            sc2.setStartOffset(1250);
            sc2.setInterpolator(new AnticipateOvershootInterpolator());

            this.barkAnim = new AnimationSet(false);
            this.barkAnim.addAnimation(sc1);
            this.barkAnim.addAnimation(sc2);
            this.barkAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Reset and restart give an endless loop while barking is on; once it is off,
                    // the current cycle finishes and is not restarted.
                    TargetSymbol.this.barkAnim.reset();
                    if(TargetSymbol.this.barkAnimOn)
                        TargetSymbol.this.barkAnim.start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        // Only a change of state starts the animation or fades the indicator, so repeated calls
        // with the same value do nothing.
        if(barking != this.barkAnimOn){
            this.barkAnimOn = barking;
            if(barking){
                this.icon.startAnimation(this.barkAnim);
                Util.animateViewVisibility(this.barkInd, View.VISIBLE);
            } else {
                Util.animateViewVisibility(this.barkInd, View.INVISIBLE);
            }
        }
    }

    public boolean isBarking()
    {
        return barkAnimOn;
    }

    public void setSelected(boolean selected)
    {
        // Returning on an unchanged state keeps the fade and title animations from replaying.
        if(this.selected == selected)
            return;
        this.selected = selected;

        // Icon symbols show the ring and move the title down by the offset times the current
        // scale, such as 8 dp at scale 1 or 12 dp at 1.5. Title-only symbols change the text color
        // instead.
        boolean icon = hasIcon();
        if(icon){
            if(selected) {
                Util.animateViewVisibility(this.selection, View.VISIBLE);
                this.title.animate().translationY((int)(TITLE_OFFSET_WHEN_SELECTED * this.scale));
            } else {
                Util.animateViewVisibility(this.selection, View.INVISIBLE);
                this.title.animate().translationY(0);
            }
        } else {
            if(selected)
                this.title.setTextColor(ContextCompat.getColor(App.getInstance(), R.color.colorActive));
            else
                this.title.setTextColor(ContextCompat.getColor(App.getInstance(), R.color.colorForeground));
        }
    }

    public boolean isSelected()
    {
        return this.selected;
    }

    public void setLoading(boolean loading)
    {
        this.progress.setVisibility(loading? View.VISIBLE : View.GONE);
    }

    public void setOnClickListener(View.OnClickListener listener)
    {
        this.icon.setOnClickListener(listener);
        this.title.setOnClickListener(listener);
        this.selection.setOnClickListener(listener);
    }

    private boolean hasIcon()
    {
        // True for the targetless symbol and for every target except area and line targets.
        return this.target == null ||
                !(this.target instanceof AreaTarget || this.target instanceof LineTarget);
    }

    private void updatePosition()
    {
        // Only mobile targets have a latest point; for other targets the ring heading and barking
        // state are left alone.
        MobileTarget mobileTarget = this.target instanceof MobileTarget?
                (MobileTarget)this.target : null;
        TrackDataPoint latest = mobileTarget != null? mobileTarget.getLatest() : null;
        GeoCoordinate pos = this.target.getPosition();
        // A missing position falls back to a default GeoCoordinate rather than null.
        if(pos == null)
            pos = new GeoCoordinate();
        setPosition(pos);
        if(mobileTarget != null){
            // The ring turns by the latest heading plus the map heading, using 0 as heading when
            // there is no point yet; mapRotated applies the same sum.
            selection.setRotation(
                    (float)(latest != null ? latest.getHeading() : 0) +
                            (float)map.getHeading());
        }
        // Barking is on when the latest bark count reaches the limit: with a limit of 3, 3 barks
        // turn it on and 2 turn it off.
        if(latest != null && this.target instanceof CollarTarget){
            setBarking(latest.getBarks() >= ((CollarTarget)this.target).getBarkLimit());
        } else if(latest != null && this.target instanceof TrackerCollarTarget){
            setBarking(latest.getBarks() >= ((TrackerCollarTarget)this.target).getBarkLimit());
        }
    }

    @Override
    public void onTargetUpdated(TargetBase target, int changedMainField, int changedFlags)
    {
        // Bit 1 updates the title, bit 2 the icon and tint, and bit 8 the position, ring heading
        // and barking state.
        if((changedFlags & 1) != 0 && target.getName() != null)
            this.title.setText(target.getName());
        if((changedFlags & 2) != 0)
            setIcon(target.getStyle(), target.getColor());
        if((changedFlags & 8) != 0)
            updatePosition();
    }

    /**
     * Takes the new map heading, since the ring angle depends on it; non-mobile targets have no
     * heading to apply.
     */
    public void mapRotated(float heading)
    {
        if(target instanceof MobileTarget){
            TrackDataPoint latest = ((MobileTarget)target).getLatest();
            this.selection.setRotation(heading + (float)(latest != null? latest.getHeading() : 0));
        }
    }

    /**
     * Each part is sized as its base size times scale, truncated to whole pixels; at scale 0.5 the
     * ring is 55 dp and the icon 20 dp. The first call creates a new FrameLayout.LayoutParams, and
     * later calls edit the spare, which is the object the previous call replaced.
     */
    public void setScale(float scale)
    {
        ViewGroup.LayoutParams oldSelLp = this.selection.getLayoutParams();
        if(dblSelLp == null){
            dblSelLp = new FrameLayout.LayoutParams(
                    (int)(SYM_SELECTED_SIZE * scale), (int)(SYM_SELECTED_SIZE * scale));
            ((FrameLayout.LayoutParams)dblSelLp).gravity = Gravity.CENTER;
        } else {
            dblSelLp.width = (int)(SYM_SELECTED_SIZE * scale);
            dblSelLp.height = (int)(SYM_SELECTED_SIZE * scale);
        }
        this.selection.setLayoutParams(dblSelLp);
        // The replaced params become the spare for the next call.
        dblSelLp = oldSelLp;
        this.selection.invalidate();

        ViewGroup.LayoutParams oldIconLp = this.icon.getLayoutParams();
        if(dblIconLp == null){
            dblIconLp = new FrameLayout.LayoutParams(
                    (int)(ICON_SIZE * scale), (int)(ICON_SIZE * scale));
            ((FrameLayout.LayoutParams)dblIconLp).gravity = Gravity.CENTER;
        } else {
            dblIconLp.width = (int)(ICON_SIZE * scale);
            dblIconLp.height = (int)(ICON_SIZE * scale);
        }
        this.icon.setLayoutParams(dblIconLp);
        dblIconLp = oldIconLp;
        this.icon.invalidate();

        ViewGroup.LayoutParams oldBarkLp = this.barkInd.getLayoutParams();
        if(dblBarkLp == null){
            dblBarkLp = new FrameLayout.LayoutParams(
                    (int)(BARKING_SIZE * scale), (int)(BARKING_SIZE * scale));
            ((FrameLayout.LayoutParams)dblBarkLp).gravity = Gravity.CENTER;
        } else {
            dblBarkLp.width = (int)(BARKING_SIZE * scale);
            dblBarkLp.height = (int)(BARKING_SIZE * scale);
        }
        this.barkInd.setLayoutParams(dblBarkLp);
        dblBarkLp = oldBarkLp;
        // The indicator is shifted right and up by 11 dp times scale, so its offset grows with the
        // symbol.
        this.barkInd.setTranslationX(BARKING_TRANSLATION * scale);
        this.barkInd.setTranslationY(-BARKING_TRANSLATION * scale);
        // A running bark cycle is reset after the icon is resized.
        if(barkAnimOn){
            barkAnim.reset();
        }
        this.barkInd.invalidate();

        // negative bottom margin, so the title overlaps the graphics
        int margin = (int)(-ICON_SIZE * Math.pow(scale, 0.5));
        // The margin grows with the square root of scale: at 0.25 it is half the icon size, at 4
        // twice the icon size. After the swap the spare is the graphics view's own params, which
        // are cast to LinearLayout.LayoutParams on the next call, so that view must sit in a
        // LinearLayout.
        if(dblGraphLp == null){
            dblGraphLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams)dblGraphLp).gravity = Gravity.CENTER_HORIZONTAL;
        }
        ((LinearLayout.LayoutParams)dblGraphLp).setMargins(0, 0, 0, margin);
        ViewGroup.LayoutParams oldGraphLp = this.graphics.getLayoutParams();
        this.graphics.setLayoutParams(dblGraphLp);
        dblGraphLp = oldGraphLp;

        // Title text never shrinks below 0.6x; at scale 0.4 it is still drawn at 0.6x.
        float textScale = Math.max(scale, 0.6f);
        title.setScaleX(textScale);
        title.setScaleY(textScale);

        this.scale = scale;
        // A running title animation would end at the old offset, so it is cancelled and the offset
        // is set directly for the new scale.
        if(selected && hasIcon()){
            title.animate().cancel();
            title.setTranslationY((int)(TITLE_OFFSET_WHEN_SELECTED * scale));
        }
        // forceLayout marks the view to be laid out again, so the swapped params take effect on
        // the next layout pass.
        this.view.invalidate();
        this.view.forceLayout();
    }
}
