/*
 * Shows figures for one bound target in a top bar: name, barks, distance to the local user,
 * odometer, speed, perimeter, area and position age, plus drop-pin and info icons. Child views are
 * looked up in onFinishInflate, so binding must come after inflation. bindTarget picks which
 * fields are visible from the target's type, moves the listener registration and fills every
 * value. After that, updates from the bound target and the local user, and changes to the easyUi
 * setting, keep the bar current until unbindTarget removes all three registrations.
 */
package fi.brinotra.bbark.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.AreaTarget;
import fi.brinotra.bbark.target.CollarTarget;
import fi.brinotra.bbark.target.LineTarget;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.MptpTarget;
import fi.brinotra.bbark.target.PathTarget;
import fi.brinotra.bbark.target.SafetyTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TargetUpdateListener;
import fi.brinotra.bbark.target.TrackDataPoint;
import fi.brinotra.bbark.target.TrackerCollarTarget;
import fi.brinotra.bbark.target.TrackerTarget;
import fi.brinotra.bbark.target.UserTarget;
import fi.brinotra.bbark.util.NumberFormatter;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.widget.TopBar;
import fi.brinotra.mapview.GeoCoordinate;

import java.util.Locale;

public class TargetInfoBar extends TopBar implements TargetUpdateListener, Settings.Listener {
    /**
     * Null while unbound; bindTarget and unbindTarget use this to tell a first bind from a rebind.
     */
    private TargetBase target = null;
    private TextView viewName;
    private View viewBatteryWarning;
    private TextView viewAdditional;
    private TextView viewBarks;
    private TextView viewBarksUnit;
    private TextView viewDistance;
    private TextView viewDistanceUnit;
    private TextView viewOdometer;
    private TextView viewOdometerUnit;
    private TextView viewSpeed;
    private TextView viewSpeedUnit;
    private TextView viewPerimeter;
    private TextView viewPerimeterUnit;
    private TextView viewArea;
    private TextView viewAreaUnit;
    private TextView viewAge;
    private TextView viewAgeUnit;
    private AppCompatImageView viewDropPin;
    private AppCompatImageView viewInfo;
    /**
     * The local user target, fetched at inflation; its position is the other end of every distance
     * shown.
     */
    private UserTarget user = null;

    public TargetInfoBar(Context context) {
        super(context);
    }

    public TargetInfoBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TargetInfoBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TargetInfoBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        user = TargetManager.getInstance().getLocalUser();

        viewName = findViewById(R.id.target_name);
        viewBatteryWarning = findViewById(R.id.target_bat_warning);
        viewAdditional = findViewById(R.id.target_additional);
        viewBarks = findViewById(R.id.target_barks);
        viewBarksUnit = findViewById(R.id.target_barks_unit);
        viewDistance = findViewById(R.id.target_distance);
        viewDistanceUnit = findViewById(R.id.target_distance_unit);
        viewOdometer = findViewById(R.id.target_odometer);
        viewOdometerUnit = findViewById(R.id.target_odometer_unit);
        viewSpeed = findViewById(R.id.target_speed);
        viewSpeedUnit = findViewById(R.id.target_speed_unit);
        viewPerimeter = findViewById(R.id.target_perimeter);
        viewPerimeterUnit = findViewById(R.id.target_perimeter_unit);
        viewArea = findViewById(R.id.target_area);
        viewAreaUnit = findViewById(R.id.target_area_unit);
        viewAge = findViewById(R.id.target_age);
        viewAgeUnit = findViewById(R.id.target_age_unit);
        viewDropPin = findViewById(R.id.target_measure);
        viewInfo = findViewById(R.id.target_info);
    }

    private void setVisibilityPair(View a, View b, boolean visible) {
        // Hidden views use GONE, so they take no space; b may be null when there is only one view.
        int visibility = visible ? VISIBLE : GONE;
        a.setVisibility(visibility);
        if (b != null) {
            b.setVisibility(visibility);
        }
    }

    public void bindTarget(TargetBase target) {
        // The drop pin is shown only for mobile targets outside the easy UI; settingChanged
        // repeats this test when easyUi changes.
        setVisibilityPair(viewDropPin, null, (target instanceof MobileTarget) && !Settings.getInstance().easyUi.get());
        setVisibilityPair(viewBarks, viewBarksUnit, (target instanceof CollarTarget || target instanceof TrackerCollarTarget) && !(target instanceof MptpTarget));
        setVisibilityPair(viewDistance, viewDistanceUnit, !(target instanceof UserTarget));
        setVisibilityPair(viewOdometer, viewOdometerUnit, target instanceof UserTarget);
        setVisibilityPair(viewSpeed, viewSpeedUnit, target instanceof MobileTarget);
        setVisibilityPair(viewPerimeter, viewPerimeterUnit, (target instanceof LineTarget || target instanceof AreaTarget));
        setVisibilityPair(viewArea, viewAreaUnit, target instanceof AreaTarget);
        setVisibilityPair(viewAge, viewAgeUnit, target instanceof MobileTarget);

        // The local user is registered only once: a rebind drops the old target unless it is the
        // user, and only the first bind adds the user and easyUi listeners. For example, binding A
        // and then the user first registers the user, easyUi and A, then removes A and adds
        // nothing.
        if (this.target != null) {
            if (this.target != user) {
                this.target.removeListener(this);
            }
        } else {
            user.addListener(this);
            Settings.getInstance().easyUi.addListener(this);
        }

        // The user is already registered from the first bind, so it is not added a second time.
        if (target != user) {
            target.addListener(this);
        }

        this.target = target;

        updateTargetInfo();
    }

    public void unbindTarget() {
        // When the target is the user, the first removal has already dropped it, so the second is
        // skipped. Clearing target makes the next bind register the user and easyUi again.
        if (target != null) {
            target.removeListener(this);
            if (target != user) {
                user.removeListener(this);
            }
            Settings.getInstance().easyUi.removeListener(this);
            target = null;
        }
    }

    @Override
    public void onTargetUpdated(TargetBase target, int updateKind, int changeReason) {
        // A user update with bit 8 set refreshes the distance whatever target is bound; if the
        // bound target is the user itself, the check below also runs.
        if (target == user && (changeReason & 8) != 0) {
            updateTargetDistance();
        }
        if (target == this.target) {
            // A changeReason of exactly 2048 is compared as a whole value, not as a bit, and
            // refreshes only the age of a mobile target; any other update from the bound target
            // refreshes everything.
            if (target instanceof MobileTarget && changeReason == 2048) {
                updateTargetAge();
            } else {
                updateTargetInfo();
            }
        }
    }

    private void updateTargetInfo() {
        viewName.setText(target.getName());
        // Reset to defaults first, so a battery warning, extra label or hidden info icon left by
        // the previous target does not carry over.
        viewBatteryWarning.setVisibility(INVISIBLE);
        viewAdditional.setVisibility(GONE);
        viewInfo.setVisibility(VISIBLE);
        if (target instanceof MobileTarget) {
            TrackDataPoint latest = ((MobileTarget) target).getLatest();
            if (latest == null) {
                viewBarks.setText("--");
            } else if (latest.hasBarksEstimate() && latest.getBarks() > 0) {
                // With an estimate and at least one bark, both counts show, e.g. 5 barks with
                // estimate 7 gives 5(7); with 0 barks only 0 shows.
                viewBarks.setText(String.format(Locale.getDefault(), "%d(%d)", latest.getBarks(), latest.getBarksEstimate()));
            } else {
                viewBarks.setText(String.format(Locale.getDefault(), "%d", latest.getBarks()));
            }

            // Distance since the target's odometer zero, scaled by 1000 before formatting, e.g.
            // 3.2 minus 1.0 gives 2200.0; it is null when there is no latest point.
            Double odometerDistance = latest == null ? null : (latest.getOdometer() - ((MobileTarget)target).getOdometerZero()) * 1000.0;
            viewOdometer.setText(NumberFormatter.formatDistanceNoUnit(odometerDistance));
            viewOdometerUnit.setText(NumberFormatter.getDistanceUnit(odometerDistance));

            Double speed = latest == null ? null : latest.getSpeed();
            viewSpeed.setText(NumberFormatter.formatSpeedNoUnit(speed));
            viewSpeedUnit.setText(NumberFormatter.getSpeedUnit());

            // The warning shows only for 0 < battery < 33, e.g. 20 shows it and 0 does not;
            // tracker targets instead hide the warning and show their type label.
            if (target instanceof CollarTarget && latest != null && latest.getBattery() > 0 && latest.getBattery() < 33) {
                viewBatteryWarning.setVisibility(VISIBLE);
            } else if (target instanceof TrackerTarget) {
                viewBatteryWarning.setVisibility(GONE);
                viewAdditional.setVisibility(VISIBLE);
                viewAdditional.setText(R.string.target_type_tracker);
            }

            // The drop pin is greyed out when there is no latest point, and its image depends on
            // whether the fixed tail start is 0.
            int colorId = latest == null ? R.color.colorDisabled : R.color.colorForeground;
            int color = ContextCompat.getColor(App.getInstance(), colorId);
            viewDropPin.setImageResource(((MobileTarget) target).getFixedTailStart() == 0 ? R.drawable.ic_pin_drop_black_24dp : R.drawable.ic_pin_undrop);
            viewDropPin.setColorFilter(color);
        }
        if (target instanceof LineTarget || target instanceof AreaTarget) {
            // Line and area targets are both read as PathTarget to get their length.
            double length = ((PathTarget) target).getLength();
            viewPerimeter.setText(NumberFormatter.formatDistanceNoUnit(length));
            viewPerimeterUnit.setText(NumberFormatter.getDistanceUnit(length));
            if (target instanceof AreaTarget) {
                double area = ((AreaTarget) target).getArea();
                viewArea.setText(NumberFormatter.formatAreaNoUnit(area));
                viewAreaUnit.setText(NumberFormatter.getAreaUnit(area));
            }
        }
        // Checked last, so the safety name, label and hidden info icon override what the branches
        // above set.
        if (target instanceof SafetyTarget) {
            viewName.setText(R.string.target_name_safety);
            viewAdditional.setText(R.string.target_type_safety);
            viewAdditional.setVisibility(VISIBLE);
            viewInfo.setVisibility(GONE);
        }
        updateTargetDistance();
        updateTargetAge();
    }

    private void updateTargetDistance() {
        GeoCoordinate p1 = target.getPosition();
        GeoCoordinate p2 = user.getPosition();
        Double distance = null;
        // The distance stays null, and is passed on as null, when either position is missing or
        // unknown.
        if (p1 != null && p2 != null && !p1.isUnknown() && !p2.isUnknown()) {
            distance = p1.getDistanceTo(p2);
        }
        viewDistance.setText(NumberFormatter.formatDistanceNoUnit(distance));
        viewDistanceUnit.setText(NumberFormatter.getDistanceUnit(distance));
    }

    private void updateTargetAge() {
        if (target instanceof MobileTarget) {
            viewAge.setText(((MobileTarget) target).getPositionAge(true));
            viewAgeUnit.setText(((MobileTarget) target).getPositionAgeUnits(true));
        }
    }

    @Override
    public void settingChanged(Settings.Setting<?> setting) {
        // Only the drop-pin visibility depends on easyUi, and nothing is done while unbound.
        if (target != null) {
            setVisibilityPair(viewDropPin, null, (target instanceof MobileTarget) && !Settings.getInstance().easyUi.get());
        }
    }
}
