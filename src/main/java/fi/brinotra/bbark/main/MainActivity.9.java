package fi.brinotra.bbark.main;
import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.map.MapLayerChooserDialog;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.network.cloud.MarkerData;
import fi.brinotra.bbark.network.wahi.MigrateMarkersTransaction;
import fi.brinotra.bbark.sensor.Compass;
import fi.brinotra.bbark.target.MarkerTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Snacker;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.GeoCoordinateCollection;
import fi.brinotra.mapview.GeoCoordinateCollectionCollection;
import fi.brinotra.mapview.Map;
import fi.brinotra.mapview.MapElement;
import fi.brinotra.mapview.MapOverlay;
import fi.brinotra.tilecache.LocalTileCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

public class MainActivity extends BBarkActivity
    implements
        MapManager.Listener,
        Settings.Listener,
        LicenseManager.Listener,
        Map.Listener,
        Compass.Listener,
        TargetManager.OnInitializationDoneListener,
        TargetManager.TargetsListener,
        LineAreaBar.Listener,
        LocalTileCache.TileCacheEventListener,
        MapLayerChooserDialog.Listener,
        TeamsManager.Listener,
        TeamChatDialog.Listener

{
    private Map map;
    private ChatDrawingBar chatDrawingBar;
    private DrawingSensor drawingSensor;

    private boolean followSelected = false;
    private String drawingTarget = null;
    private MapElement drawing;
    private MapElement drawingShadow;
    private PointF drawingPrevious = new PointF();
    private LongSparseArray<TeamDrawingVisual> drawingVisuals = new LongSparseArray<>();
    private Team voicePendingTeam;
    private boolean voiceDialogShowing;

    private void drawingStart(String uuidString)
    {
        // A null target leaves the drawing state unchanged.
        if (uuidString == null)
        {
            return;
        }

        drawingTarget = uuidString;
        chatDrawingBar.setInstructions(R.string.drawing_instructions_start);
        chatDrawingBar.setVisibility(View.VISIBLE);
        drawingSensor.setVisibility(View.VISIBLE);
        refreshCrosshair(false);

        // The drawing and its wider, translucent white shadow are added as two map elements.
        // drawingStop() removes both.
        drawing = new MapElement(1);
        drawing.setStrokeColor(0xFF802000);
        drawing.setStrokeWidth(TeamDrawingVisual.LINE_WIDTH);

        // draw shadow line to make the colour line more visible
        drawingShadow = new MapElement(1);
        drawingShadow.setStrokeColor(0xCCFFFFFF);
        drawingShadow.setStrokeWidth(TeamDrawingVisual.LINE_WIDTH * 1.5f);
        // The shadow uses the drawing's point lists, so it follows the same strokes as they are
        // drawn.
        drawingShadow.setPointLists(drawing.getPointLists());

        map.addElement(drawingShadow);
        map.addElement(drawing);
    }

    private void drawingStop()
    {
        // Calling this when no drawing is active does nothing, so it is safe to call more than
        // once.
        if (drawingTarget == null)
        {
            return;
        }

        drawingTarget = null;
        map.removeElement(drawingShadow);
        map.removeElement(drawing);
        drawingShadow = null;
        drawing = null;

        chatDrawingBar.setVisibility(View.INVISIBLE);
        drawingSensor.setVisibility(View.INVISIBLE);
        refreshCrosshair(false);
    }

    private void drawingDone()
    {
        if (drawingTarget == null)
        {
            return;
        }

        // The point lists and the team are read before drawingStop(), because drawingStop() clears
        // drawing and drawingTarget.
        final GeoCoordinateCollectionCollection pointLists = drawing.getPointLists();

        // UUID.fromString throws IllegalArgumentException if drawingTarget is not a valid UUID
        // string.
        final Team team = TeamsManager.getInstance().getTeam(UUID.fromString(drawingTarget));

        drawingStop();

        if (team == null || pointLists == null)
        {
            return;
        }

        // Nothing is sent or opened when no stroke was kept, for example when the user only
        // tapped.
        if (pointLists.isEmpty() ||
                pointLists.get(0).isEmpty())
        {
            return;
        }

        team.sendDrawing(pointLists);

        openTeamChat(team);
    }

    private void drawingEvent(MotionEvent ev)
    {
        float x = ev.getX();
        float y = ev.getY();
        GeoCoordinate pt = map.viewportToGeoCoordinate(x, y);
        GeoCoordinateCollectionCollection pointLists = drawing.getPointLists();

        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            pointLists.add(new GeoCoordinateCollection());
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN ||
                ev.getAction() == MotionEvent.ACTION_MOVE ||
                ev.getAction() == MotionEvent.ACTION_UP)
        {
            boolean add = true;

            if (ev.getAction() == MotionEvent.ACTION_MOVE)
            {
                float dx = x - drawingPrevious.x;
                float dy = y - drawingPrevious.y;

                // A move adds a point only when its squared pixel distance from the last kept
                // point exceeds LINE_WIDTH. For example, a move of 3 px by 4 px gives 25, so it is
                // kept only while LINE_WIDTH is below 25. DOWN and UP events always add their
                // point.
                add = (dx*dx + dy*dy > TeamDrawingVisual.LINE_WIDTH);
            }

            if (add)
            {
                pointLists.get(pointLists.size() - 1).add(pt);

                // The reference is updated only for kept points, so a slow drag still adds a point
                // once its total distance from the last kept point grows large enough.
                drawingPrevious.set(x, y);
            }
        }


        // A stroke left with one point or none after UP is a tap, not a line, so it is dropped.
        // This means every stroke that is kept has at least two points.
        if (ev.getAction() == MotionEvent.ACTION_UP &&
                pointLists.get(pointLists.size() - 1).size() <= 1)
        {
            pointLists.remove(pointLists.size() - 1);
        }
    }

    private void drawingVisualize(Team team, Team.Message msg, boolean quietly, final boolean userAdded)
    {
        // Visuals are keyed by message id, so a second call for the same message reuses the
        // existing visual and only moves the view to it.
        final long key = msg.getId();
        TeamDrawingVisual visual = drawingVisuals.get(key);

        if (visual == null)
        {
            visual = new TeamDrawingVisual(this, msg, map);

            if (!visual.isValid())
            {
                return;
            }

            visual.add();
            drawingVisuals.append(key, visual);

            final UUID teamUuid = team.getUUID();

            visual.setBubbleTrashedListener(
                    new MapInfoBubble.OnBubbleTrashedListener()
                    {
                        @Override
                        public void onBubbleTrashed(MapInfoBubble bubble)
                        {
                            // The visual is looked up again by key instead of reusing the captured
                            // one, so a bubble that was already removed does nothing here.
                            TeamDrawingVisual visual = drawingVisuals.get(key);

                            if (visual != null)
                            {
                                visual.remove();

                                drawingVisuals.delete(key);

                                // The team is looked up again by UUID at trash time, because it
                                // may no longer exist by then.
                                Team team = TeamsManager.getInstance().getTeam(teamUuid);

                                if (team != null)
                                {
                                    team.removeVisibleDrawing(key);
                                }
                            }
                        }
                    });

            // A quiet call only draws the visual. It does not record the drawing on the team, mark
            // messages read or move the map.
            if (!quietly)
            {
                // The auto-added time is what later lets drawingSetup() expire drawings that were
                // not added by the user.
                msg.setAutoAdded(!userAdded);
                team.addVisibleDrawing(msg);
                team.flushUnreadMessages(msg);
            }
        }

        if (!quietly)
        {
            map.setView(visual.getBounds());
            followSelected = false;
        }
    }

    private void drawingSetup()
    {
        ArrayList<Long> removals = new ArrayList<>();
        Util.utcNow();

        for (Team team : TeamsManager.getInstance().getTeams())
        {
            for (Team.Message msg : team.getVisibleDrawings())
            {
                // Drawings that were added automatically are dropped 60 hours after being added.
                // One added 61 hours ago is removed, and one added 59 hours ago is drawn. Drawings
                // the user added have no auto-added time and are always kept.
                if (msg.getAutoAdded() != null && msg.getAutoAdded().plusHours(60).isBefore(Util.utcNow()))
                {
                    removals.add(msg.getId());
                }
                else
                {
                    drawingVisualize(team, msg, true, false);
                }
            }

            // Removals are applied only after the loop over getVisibleDrawings(), so that list is
            // not changed while it is being iterated. The list is cleared for each team.
            for (Long id : removals)
            {
                team.removeVisibleDrawing(id);
            }

            removals.clear();
        }
    }
    
    private class MapListTriggerListener implements MapViewFunction.SimpleListener
    {
        final int type;

        MapListTriggerListener(int type)
        {
            this.type = type;
        }

        @Override
        public void onTrigger(MapViewFunction mapViewFunction)
        {
            MapLayerChooserDialog fragment = MapLayerChooserDialog.newInstance(type);

            // The chooser is added to the back stack under its tag, so pressing Back closes it.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.layout_main, fragment, "mapSelectDialog")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack("mapSelectDialog")
                    .commit();
        }
    }

    private void createPlayground()
    {
    }

    @Override
    public void onMapClickOverlay(MapOverlay overlay)
    {
    }

    private void voiceStart(Team team)
    {
        // The hint guard taken here is released in voicePermissions() once the permission answer
        // arrives.
        reserveHintGuard();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            // The team is kept while the permission dialog is open so recording can start for it
            // once access is granted.
            voicePendingTeam = team;

            // Request code 4 identifies this request when the permission result comes back.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    4);

            return;
        }

        TeamsManager.getInstance().voiceRecordingStart(team);

        showVoiceRecordingDialog();
    }

    private void showVoiceRecordingDialog()
    {
        TeamVoiceRecordingDialog dialogFragment = TeamVoiceRecordingDialog.newInstance();

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.layout_main, dialogFragment, "teamVoiceDialog")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("teamVoiceDialog")
                .commit();

        voiceDialogShowing = true;
    }

    @Override
    public void onVoiceRecordingCompleted(boolean canceled)
    {
        // The flag makes sure the back stack is popped only once, so a repeated completion cannot
        // pop other entries.
        if (voiceDialogShowing)
        {
            getSupportFragmentManager().popBackStack("teamVoiceDialog", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            voiceDialogShowing = false;
        }
    }

    private void voicePermissions(final int[] grantResults)
    {
        App.runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        releaseHintGuard();

                        Team team = voicePendingTeam;

                        // The pending team is cleared before voiceStart() runs again, so a second
                        // denial cannot reuse a stale team.
                        voicePendingTeam = null;

                        // An empty result array, which means the request was interrupted, is
                        // handled the same as a denial.
                        if (grantResults.length > 0 &&
                                grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        {
                            voiceStart(team);
                        }
                    }
                });
    }

    private boolean migrating = false;

    private void migrateMarkers()
    {
        // A stored tag means migration has already succeeded. In that case only the dialog showing
        // the tag is displayed, and nothing is sent again.
        String tag = Settings.getInstance().upgradeTrabbentMarkerTag.get();

        if (tag != null)
        {
            AlertDialog.Builder b = new AlertDialog.Builder(this);

            AlertDialog dialog = b
                    .setMessage(String.format(getString(R.string.main_markers_migrated), tag))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();

            reserveHintGuard();

            dialog.setOnDismissListener(
                    new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface)
                        {
                            releaseHintGuard();
                        }
                    });

            dialog.show();
            return;
        }

        Snacker.longSnack(R.string.please_wait);

        // The flag stops a second transaction from starting while one is running. Repeated calls
        // still show the wait message.
        if (!migrating)
        {
            migrating = true;

            ArrayList<MarkerData> markers = new ArrayList<>();

            for (TargetBase target : TargetManager.getInstance().getTargets())
            {
                if (target instanceof MarkerTarget)
                {
                    markers.add(new MarkerData((MarkerTarget)target));
                }
            }

            MigrateMarkersTransaction transaction = new MigrateMarkersTransaction(markers)
            {
                @Override
                protected void onPostExecute(Result result)
                {
                    // The flag is cleared on both success and failure, so a failed migration can
                    // be tried again later.
                    migrating = false;

                    if (result == null || result.getTag() == null)
                    {
                        Snacker.longSnack(R.string.main_markers_failed);

                        return;
                    }

                    Settings.getInstance().upgradeTrabbentMarkerTag.set(result.getTag());

                    // After the tag is stored, calling this method again takes the branch above
                    // and shows the result dialog.
                    migrateMarkers();
                }
            };

            transaction.execute();
        }
    }

    /**
     * A help card holds text either as a string resource or as a literal string. A null text means
     * the resource is used.
     */
    private static class HelpCard implements Parcelable
    {
        public final static Creator<HelpCard> CREATOR = new Creator<HelpCard>()
        {
            @Override
            public HelpCard createFromParcel(Parcel parcel)
            {
                String imageName = parcel.readString();
                int textResource = parcel.readInt();
                String text = parcel.readString();
                int flags = parcel.readInt();

                // Cards created without an image name come back through the image constructors
                // with a null imageName, which behaves the same.
                return (text == null ? new HelpCard(imageName, textResource, flags) : new HelpCard(imageName, text, flags));
            }
            @Override
            public HelpCard[] newArray(int i)
            {
                return new HelpCard[i];
            }
        };

        String imageName = null;
        int textResource;
        String text;
        int flags;

        HelpCard(int textResource, int flags)
        {
            this.textResource = textResource;
            this.text = null;
            this.flags = flags;
        }

        HelpCard(String text, int flags)
        {
            this.textResource = 0;
            this.text = text;
            this.flags = flags;
        }

        HelpCard(String imageName, int textResource, int flags)
        {
            this.imageName = imageName;
            this.textResource = textResource;
            this.text = null;
            this.flags = flags;
        }

        HelpCard(String imageName, String text, int flags)
        {
            this.imageName = imageName;
            this.textResource = 0;
            this.text = text;
            this.flags = flags;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i)
        {
            // The fields are written in the order imageName, textResource, text, flags.
            // createFromParcel must read them in this same order.
            parcel.writeString(imageName);
            parcel.writeInt(textResource);
            parcel.writeString(text);
            parcel.writeInt(flags);
        }

        String getText()
        {
            return (text == null ? App.getInstance().getString(textResource) : text);
        }
    }

    private class HelpCardAdapter extends PagerAdapter
    {
        private String stringData;
        private HelpCard[] data;

        HelpCardAdapter(HelpCard[] data)
        {
            this.data = data;
            this.stringData = null;
        }

        HelpCardAdapter(String data)
        {
            this.data = null;
            this.stringData = data;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View view = getLayoutInflater().inflate(R.layout.help_card, container, false);
            ImageView image = view.findViewById(R.id.card_image);
            ImageView info = view.findViewById(R.id.card_info);
            TextView tv = view.findViewById(R.id.card_text);

            if (data[position].imageName != null)
            {
                // INVISIBLE keeps the image's space in the layout while it loads. If loading
                // fails, the image is switched to GONE and the info icon is shown instead.
                image.setVisibility(View.INVISIBLE);
                info.setVisibility(View.GONE);

                try
                {
                    URL url = new URL("http://help.example/android/" + data[position].imageName);

                    // The image is fetched on a separate thread because Android does not allow
                    // network access on the main thread. Views are only changed back on the UI
                    // thread.
                    Thread thread = new Thread(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    InputStream is = null;

                                    try
                                    {
                                        is = url.openStream();

                                        final Bitmap bmp = BitmapFactory.decodeStream(is);

                                        App.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                image.setImageBitmap(bmp);
                                                Util.animateViewVisibility(image, View.VISIBLE);
                                            }
                                        });
                                    }
                                    catch (IOException e)
                                    {
                                        App.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                image.setVisibility(View.GONE);
                                                info.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                    finally
                                    {
                                        if (is != null)
                                        {
                                            try
                                            {
                                                is.close();
                                            }
                                            catch (IOException e)
                                            {
                                                // ignore
                                            }
                                        }
                                    }
                                }
                            });

                    thread.start();
                }
                catch (MalformedURLException e)
                {
                    image.setVisibility(View.GONE);
                    info.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                image.setVisibility(View.GONE);
                info.setVisibility(View.VISIBLE);
            }

            // Bit 1 of flags marks the card's text as HTML.
            if ((data[position].flags & 1) != 0)
            {
                // html
                tv.setText(Util.stringToHtml(data[position].getText()));
            }
            else
            {
                // literal text
                tv.setText(data[position].getText());
            }

            // This makes links in the text clickable.
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View)object);
        }

        @Override
        public int getCount()
        {
            return data.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the inflated view itself, so the page's key object and its
            // view are the same object.
            return view.equals(object);
        }
    }

    @Override
    public void onTrackingTargetIdentityChanged(TargetBase target, UUID oldUuid)
    {
    }
}
