/*
 * Shows the archived tracks of one mobile target in month sections, newest first, and lets the
 * user open or delete them. onCreate resolves the target from the "target" extra and fetchNextPage
 * queries pages from 0 upward, adding each track to the adapter and chaining the next query until
 * a page comes back empty or null. Tapping a track creates an AttemptFetch, which asks for the
 * track's URL, may prompt for a PIN through PinEntryDialog, downloads the data, starts the archive
 * in TargetManager and finishes with a result. The shared activating field allows one fetch at a
 * time, and alive stops async callbacks from touching the activity after onDestroy. Deleting by
 * swipe or context menu marks a track pending, and the row is removed and a delete request sent
 * after a two-second undo window.
 */
package fi.brinotra.bbark.targetui;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.network.cloud.Archive;
import fi.brinotra.bbark.network.cloud.ArchivedTrack;
import fi.brinotra.bbark.network.cloud.DeleteArchivedTrackTransaction;
import fi.brinotra.bbark.network.cloud.FetchArchiveDataTransaction;
import fi.brinotra.bbark.network.cloud.FetchArchivedTrackTransaction;
import fi.brinotra.bbark.network.cloud.QueryArchivedTargetsTransaction;
import fi.brinotra.bbark.target.ControlledCollarTarget;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.UserTarget;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.BBarkSectioningAdapter;
import fi.brinotra.bbark.util.NumberFormatter;
import fi.brinotra.bbark.util.Snacker;
import fi.brinotra.bbark.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;
import org.zakariya.stickyheaders.PatchedStickyHeaderLayoutManager;
import org.zakariya.stickyheaders.SectioningAdapter;

public class TargetArchivesActivity extends BBarkActivity
		implements PinEntryDialog.PinListener{

	/**
	 * One open attempt for a tapped track; the constructor fires the first try without a PIN.
	 * holder is cleared when its row is rebound to another track, and is set again by any holder
	 * that later binds this track.
	 */
	private class AttemptFetch {
		ArchivedTrack track;
		ArchivesAdapter.TrackHolder holder;

		private AttemptFetch(ArchivedTrack track, ArchivesAdapter.TrackHolder holder) {
			this.track = track;
			this.holder = holder;
			attempt(null);
		}

		/**
		 * Asks for the track URL with the given PIN, then downloads the data. A missing URL either
		 * opens the PIN dialog when the response needs one, or counts as failure.
		 */
		private void attempt(final String pin) {
			new FetchArchivedTrackTransaction(track, pin){
				@Override
				protected void onPostExecute(Response response) {
					// The activity may be destroyed before the request returns, so views,
					// setResult and finish are not touched then.
					if(!alive){
						return;
					}

					String url = response==null?null:response.getUrl();

					if(url!=null){
						new FetchArchiveDataTransaction(url) {
							@Override
							protected void onPostExecute(ArrayList<Archive.ArchivedTrackingData> archivedTrackingData) {
								if(!alive){
									return;
								}

								if(archivedTrackingData==null || archivedTrackingData.isEmpty()){
									if(holder!=null){
										holder.fetchFailed();
									}
									Snacker.shortSnack(R.string.archives_download_failed);
									// Clearing activating lets the card click handler start a new
									// fetch.
									activating = null;

									return;
								}

								// The target is the one resolved in onCreate; all downloaded data
								// goes to TargetManager before the screen closes.
								TargetManager.getInstance().startArchived(target, track, archivedTrackingData);

								Intent data = new Intent();
								data.putExtra("target", target.getUUID().toString());
								// On success the caller gets RESULT_FOCUS_TARGET with the target UUID as
								// a string under "target".
								setResult(TargetListActivity.RESULT_FOCUS_TARGET, data);
								finish();
							}
						}.execute();
					}else if(response!=null && response.needsPin()){
						// activating stays set here, so the dialog's answer reaches this same
						// object through onPinEntered or onPinNotEntered.
						PinEntryDialog.newInstance(R.string.pin_for_archives, false).
								show(getFragmentManager(), "pin");
					}else{
						if(holder!=null){
							holder.fetchFailed();
						}
						Snacker.shortSnack(R.string.archives_download_failed);
						activating = null;
					}
				}
			}.execute();
		}

		/**
		 * A null PIN means the dialog was dismissed: the spinner is hidden and the lock released.
		 * Any other PIN retries, and a wrong PIN that again needs one reopens the dialog.
		 */
		private void pinEntered(String pin) {
			if(pin==null){
				if(holder!=null){
					holder.fetchFailed();
				}
				activating = null;
			}else {
				attempt(pin);
			}
		}
	}

	/**
	 * Allows right swipes only and no drags. Drawing is applied to the card view alone, so the
	 * trash and undo views behind it stay in place while the card slides.
	 */
	private class HelperCallback extends ItemTouchHelper.SimpleCallback {
		HelperCallback() {
			super(0, ItemTouchHelper.RIGHT);
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
							  RecyclerView.ViewHolder target) {
			return false;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
			if(viewHolder instanceof ArchivesAdapter.TrackHolder){
				adapter.startRemoveTrack(((ArchivesAdapter.TrackHolder)viewHolder).boundTrack);
			}
		}

		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			if(viewHolder instanceof ArchivesAdapter.TrackHolder){
				getDefaultUIUtil().clearView(((ArchivesAdapter.TrackHolder) viewHolder).getSwipableView());
			}
		}

		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
			// ItemTouchHelper passes null here when no row is selected, so the null check skips
			// that call.
			if(viewHolder!=null && viewHolder instanceof ArchivesAdapter.TrackHolder){
				getDefaultUIUtil().onSelected(((ArchivesAdapter.TrackHolder) viewHolder).getSwipableView());
			}
		}

		@Override
		public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
								float dX, float dY, int actionState, boolean isCurrentlyActive) {
			if(viewHolder instanceof ArchivesAdapter.TrackHolder){
				getDefaultUIUtil().onDraw(c, recyclerView, ((ArchivesAdapter.TrackHolder) viewHolder).getSwipableView(),
						dX, dY, actionState, isCurrentlyActive);
			}
		}

		@Override
		public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
									float dX, float dY, int actionState, boolean isCurrentlyActive) {
			if(viewHolder instanceof ArchivesAdapter.TrackHolder){
				getDefaultUIUtil().onDrawOver(c, recyclerView, ((ArchivesAdapter.TrackHolder) viewHolder).getSwipableView(),
						dX, dY, actionState, isCurrentlyActive);
			}
		}
	}

	/**
	 * Becomes true only once onCreate has resolved a MobileTarget; false after onDestroy.
	 */
	private boolean alive;
	/**
	 * Index of the next page to query; it stays 0 until the first non-empty page arrives.
	 */
	private int page;

	private View progress;
	private View none;
	/**
	 * The one fetch in progress; while it is non-null, taps on other cards do nothing.
	 */
	private AttemptFetch activating;
	private MobileTarget target;

	/**
	 * Set by a long press before the context menu is built, and read by onContextItemSelected.
	 */
	private ArchivedTrack contextTrack;
	private View contextView;

	private RecyclerView list;

	private ArchivesAdapter adapter = new ArchivesAdapter();

	private class ArchivesAdapter extends BBarkSectioningAdapter {

		/**
		 * One section: a month title and its tracks, kept sorted newest first by addTrack.
		 */
		private class Month {
			private ArrayList<ArchivedTrack> tracks = new ArrayList<>();
			private String title;
			private int ordinal;

			Month(DateTime start){
				ordinal = monthOrdinal(start);
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(start.getMillis());
				title = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
				if(title.endsWith("kuuta")){//Finnish inflects months in its long name, the plain form ends in 'kuu'
					title = title.substring(0, title.length()-2);
				}
				// The title ends with a space and the four-digit year of the track's start.
				title += " " + start.getYear();
			}
		}

		/**
		 * Takes either a Month or a boxed int ordinal, so binarySearch can look up a month by its
		 * int key. Returning month2 - month1 sorts later months first, which is the order months
		 * is kept in.
		 */
		private Comparator<Object> MONTH_COMPARE = new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				int month1 = o1 instanceof Month?((Month)o1).ordinal : (int)o1;
				int month2 = o2 instanceof Month?((Month)o2).ordinal : (int)o2;
				return month2 - month1;
			}
		};
		private Comparator<ArchivedTrack> TRACK_COMPARE = new Comparator<ArchivedTrack>() {
			@Override
			public int compare(ArchivedTrack track1, ArchivedTrack track2) {
				return track2.getStart().compareTo(track1.getStart());
			}
		};

		ArrayList<Month> months = new ArrayList<>();

		void addTrack(ArchivedTrack track){
			int month = Collections.binarySearch(months, monthOrdinal(track.getStart()), MONTH_COMPARE);
			if(month>=0){
				int trackIndex = Collections.binarySearch(months.get(month).tracks, track, TRACK_COMPARE);
				// A track whose start equals one already in the month is found by the search and
				// is not added again, so the same track returned on two pages appears once.
				if(trackIndex<0){
					trackIndex=-trackIndex-1;
					months.get(month).tracks.add(trackIndex, track);
					notifySectionItemInserted(month, trackIndex);
				}
			}else{
				// Turns the search result into the insertion point. Example: ordinals [30, 28]
				// searched for 29 return -2, so the new month goes in at index 1.
				month=-month-1;
				Month monthObj =  new Month(track.getStart());
				monthObj.tracks.add(track);
				months.add(month, monthObj);
				notifySectionInserted(month);
			}
		}

		@Override
		public int getNumberOfSections() {
			return months.size();
		}

		@Override
		public int getNumberOfItemsInSection(int section) {
			return months.get(section).tracks.size();
		}

		@Override
		public boolean doesSectionHaveHeader(int section) {
			return true;
		}

		@Override
		public boolean doesSectionHaveFooter(int section) {
			return false;
		}

		@Override
		public SectioningAdapter.HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerUserType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View v = inflater.inflate(R.layout.item_archives_month, parent, false);
			return new MonthHolder(v);
		}

		@Override
		public SectioningAdapter.ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View v = inflater.inflate(R.layout.item_archives_track, parent, false);
			return new TrackHolder(v);
		}

		@Override
		public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder holder, int sectionIndex, int headerUserType) {
			Month m = months.get(sectionIndex);
			MonthHolder mh = (MonthHolder)holder;
			mh.bind(m);
		}

		@Override
		public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder holder, int sectionIndex, int itemIndex, int itemUserType) {
			ArchivedTrack t = months.get(sectionIndex).tracks.get(itemIndex);
			TrackHolder th = (TrackHolder)holder;
			th.bind(t);
		}

		private final Handler handler = new Handler();

		/**
		 * Finds the track by month and start, and goes on only if that exact object is still
		 * listed; the rebind then shows the undo view in place of the card.
		 */
		void startRemoveTrack(final ArchivedTrack track) {
			int month = Collections.binarySearch(months, monthOrdinal(track.getStart()), MONTH_COMPARE);
			if(month>=0){
				ArrayList<ArchivedTrack> tracks = months.get(month).tracks;
				int trackIndex = Collections.binarySearch(tracks, track, TRACK_COMPARE);
				// The identity check matters because a different track with the same start
				// compares equal in TRACK_COMPARE.
				if(trackIndex >=0 && tracks.get(trackIndex)==track){
					track.setDeletionPending(true);
					notifySectionItemChanged(month, trackIndex);

					// The Handler posts back to the thread that created it, and the removal waits
					// 2000 ms. Undo clears the pending flag within that time, so the removal is
					// then skipped. An earlier timer for the same track, left by a delete and undo,
					// is replaced.
					handler.removeCallbacksAndMessages(track);
					handler.postAtTime(new Runnable() {
						@Override
						public void run() {
							if(track.isDeletionPending()) {
								removeTrack(track);
							}
						}
					}, track, SystemClock.uptimeMillis() + 2000);
				}
			}
		}

		/**
		 * Removes the row, sends the delete request and drops the month section once it is empty.
		 * When no months remain, the list is swapped for the empty view; no further pages are
		 * fetched.
		 */
		void removeTrack(final ArchivedTrack track) {
			int month = Collections.binarySearch(months, monthOrdinal(track.getStart()), MONTH_COMPARE);
			if(month>=0){
				ArrayList<ArchivedTrack> tracks = months.get(month).tracks;
				int trackIndex = Collections.binarySearch(tracks, track, TRACK_COMPARE);
				if(trackIndex >=0 && tracks.get(trackIndex)==track){
					tracks.remove(trackIndex);
					notifySectionItemRemoved(month, trackIndex);
					new DeleteArchivedTrackTransaction(track).execute();
					if(tracks.isEmpty()){
						months.remove(month);
						notifySectionRemoved(month);
						if(months.isEmpty()){
							Util.animateViewVisibility(list, View.GONE);
							Util.animateViewVisibility(none, View.VISIBLE);
						}
					}
				}
			}
		}

		private class MonthHolder extends SectioningAdapter.HeaderViewHolder {
			TextView title;

			MonthHolder(View itemView) {
				super(itemView);

				title = (TextView)itemView.findViewById(R.id.month_title);
			}

			void bind(Month month) {
				title.setText(month.title);
			}
		}

		private class TrackHolder extends SectioningAdapter.ItemViewHolder implements
				View.OnCreateContextMenuListener, View.OnLongClickListener{
			ArchivedTrack boundTrack;
			View card;
			TextView title;
			ProgressBar itemProgress;
			View undo;
			View trash;

			TrackHolder(View v) {
				super(v);

				card = v.findViewById(R.id.card);
				title = (TextView)v.findViewById(R.id.track_title);
				itemProgress = (ProgressBar)v.findViewById(R.id.progress);

				card.setOnLongClickListener(this);
				card.setOnCreateContextMenuListener(this);

				undo = itemView.findViewById(R.id.undo);
				trash = itemView.findViewById(R.id.trash);
				// Clearing the flag and rebinding brings the card back, and the queued removal
				// then finds the flag false and does nothing.
				itemView.findViewById(R.id.undo_action).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						boundTrack.setDeletionPending(false);
						adapter.notifyItemChanged(getAdapterPosition());
					}
				});
			}

			void bind(final ArchivedTrack t) {
				boundTrack = t;

				// This holder is being reused, so it lets go of the fetch; a later failure will
				// not hide another track's spinner.
				if(activating!=null && activating.holder==this){
					activating.holder=null;
				}

				// A fade left running, or ended at alpha 0, by the row shown before is dropped.
				itemProgress.animate().cancel();
				// If the fetching track scrolls back into view, the holder now bound to it takes
				// over the spinner.
				if(activating!=null && activating.track==t){
					activating.holder=this;
					itemProgress.setAlpha(1f);
					itemProgress.setVisibility(View.VISIBLE);
				}else{
					itemProgress.setVisibility(View.GONE);
				}

				if(t.isDeletionPending()){
					trash.setVisibility(View.GONE);
					undo.setVisibility(View.VISIBLE);
					// INVISIBLE keeps the card's space, so the row keeps its height while undo is
					// shown.
					card.setVisibility(View.INVISIBLE);
				}else{
					trash.setVisibility(View.VISIBLE);
					undo.setVisibility(View.GONE);
					card.setVisibility(View.VISIBLE);

					// Duration in whole minutes, truncated. Example: 150 minutes is shown as "2 h"
					// and 119 minutes as "119 min".
					int length = (int)((t.getEnd().getMillis() - t.getStart().getMillis())/ (1000* 60));

					title.setText(String.format(getString(R.string.archives_item),
							NumberFormatter.formatDateTime(t.getStart()),
							NumberFormatter.formatDateTime(t.getEnd()),
							length>=120?((length/60) + " h"):(length+" min")));

					card.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Only one fetch may run; further taps are ignored until activating is
							// cleared.
							if(activating!=null){
								return;
							}
							Util.animateViewVisibility(itemProgress, View.VISIBLE);
							activating = new AttemptFetch(t, TrackHolder.this);
						}
					});
				}
			}

			void fetchFailed() {
				Util.animateViewVisibility(itemProgress, View.GONE);
			}

			@Override
			public boolean onLongClick(View v) {
				contextTrack = boundTrack;
				contextView = card;
				// Returning false lets the long press go on to open the context menu built below.
				return false;
			}

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if(contextTrack!=null) {
					getMenuInflater().inflate(R.menu.archived_track, menu);
					// Delete is enabled under the same rule that turns on swiping in onCreate.
					menu.findItem(R.id.action_delete).setEnabled(
							target instanceof UserTarget ||
							(target instanceof ControlledCollarTarget && ((ControlledCollarTarget)target).isOwned()));
				}
			}

			View getSwipableView() {
				return card;
			}
		}
	}

	/**
	 * Gives each month one increasing integer: December of year Y is 12Y+12 and January of Y+1 is
	 * 12Y+13, so adjacent months differ by one across years.
	 */
	private static int monthOrdinal(DateTime date) {
		return date.getYear()*12+date.getMonthOfYear();
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

		// If the app has not finished starting up, the screen closes at once.
		if(!App.getInstance().onlyCheckUiFlag(R.id.ui_started_up)) {
			finish();
			return;
		}

		setContentView(R.layout.activity_target_archives);

		if(getSupportActionBar()!=null) {
			getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
		}

		progress = findViewById(R.id.progress);
		none = findViewById(R.id.archives_none);

		list = (RecyclerView) findViewById(R.id.archive_list);
		list.setAdapter(adapter);
		list.setLayoutManager(new PatchedStickyHeaderLayoutManager());
		registerForContextMenu(list);

		// The caller must put the target's UUID string under "target".
		TargetBase targetBase = TargetManager.getInstance().getTarget(UUID.fromString(getIntent().getStringExtra("target")));

		// For a missing or non-mobile target no query starts and alive stays false, so the screen
		// keeps the layout's initial views.
		if(targetBase==null || !(targetBase instanceof MobileTarget)){
			return;
		}

		// Swipe-to-delete is attached only for user targets and owned collar targets.
		if(targetBase instanceof UserTarget ||
				(targetBase instanceof ControlledCollarTarget && ((ControlledCollarTarget)targetBase).isOwned())) {
			ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new HelperCallback());
			itemTouchHelper.attachToRecyclerView(list);
		}

		target = (MobileTarget)targetBase;

		page = 0;
		alive = true;
		fetchNextPage();
	}

	/**
	 * Pages are loaded one after another: each non-empty page triggers the next query, and an
	 * empty or null page stops the chain.
	 */
	private void fetchNextPage() {
		new QueryArchivedTargetsTransaction(target, page) {
			@Override
			protected void onPostExecute(ArrayList<ArchivedTrack> archivedTracks) {
				if(!alive){
					return;
				}

				if(archivedTracks!=null && !archivedTracks.isEmpty()) {
					for(ArchivedTrack at : archivedTracks){
						adapter.addTrack(at);
					}

					// The first page with results swaps the progress view for the list; later
					// pages only add rows.
					if(TargetArchivesActivity.this.page==0){
						Util.animateViewVisibility(progress, View.GONE);
						Util.animateViewVisibility(list, View.VISIBLE);
					}

					TargetArchivesActivity.this.page++;

					fetchNextPage();
				}else{
					// Only an empty first page shows the empty view; an empty later page just ends
					// paging.
					if(TargetArchivesActivity.this.page==0){
						Util.animateViewVisibility(progress, View.GONE);
						Util.animateViewVisibility(none, View.VISIBLE);
					}
				}
			}
		}.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending fetch and query callbacks check this flag and return without acting.
		alive = false;
	}

	@Override
	public void onPinEntered(String pin) {
		if(activating!=null){
			activating.pinEntered(pin);
		}
	}

	@Override
	public void onPinNotEntered() {
		if(activating!=null) {
			activating.pinEntered(null);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// With no long-pressed track nothing is done, and the event is still consumed by returning
		// true.
		if(contextTrack==null){
		}else if(item.getItemId() == R.id.action_delete){
			adapter.startRemoveTrack(contextTrack);
		}else if(item.getItemId() == R.id.action_show){
			// Clicking the card runs the listener set in bind, so Show starts the same fetch as a
			// tap.
			contextView.performClick();
		}
		return true;
	}
}
