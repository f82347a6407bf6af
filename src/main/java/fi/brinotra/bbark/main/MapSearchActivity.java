/*
 * Runs a map place search for the query of an ACTION_SEARCH intent and lists the results, nearest
 * to the saved map centre first. Each search hides the list and the not-found view and shows
 * progress; a MapSearchTransaction later hands its results to onPostExecute, which fills the
 * adapter and shows either the list or the not-found view. Each row shows the name, extra text,
 * map source and the distances to the map centre and the local user, refreshed while the row is on
 * screen. Tapping a row with a known position stores it in the forced map position settings and
 * finishes.
 */
package fi.brinotra.bbark.main;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.map.MapSource;
import fi.brinotra.bbark.network.tanger.MapSearchResult;
import fi.brinotra.bbark.network.tanger.MapSearchTransaction;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TargetUpdateListener;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.NumberFormatter;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MapSearchActivity extends BBarkActivity {

	public static final int RESULT_CENTER_AT = 31;

	RecyclerView list;
	ResultsAdapter adapter = new ResultsAdapter();
	View progress;
	View notFound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When this check returns false, the activity finishes before any layout is set.
		if (!App.getInstance().onlyCheckUiFlag(R.id.ui_started_up)) {
			finish();
			return;
		}
		setContentView(R.layout.activity_map_search);

		progress = findViewById(R.id.progress);
		notFound = findViewById(R.id.not_found);
		list = findViewById(R.id.search_results);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter);

		doSearch(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Updating the intent keeps getIntent on the newest query when a search is re-delivered to
		// this instance.
		setIntent(intent);
		doSearch(intent);
	}

	@Override
	protected void onDestroy() {
		// Detaches the shown result rows so they stop listening to the local user.
		if (list != null) {
			list.setAdapter(null);
		}
		super.onDestroy();
	}

	private void doSearch(Intent intent) {
		Util.animateViewVisibility(list, View.GONE);
		Util.animateViewVisibility(notFound, View.GONE);
		Util.animateViewVisibility(progress, View.VISIBLE);
		// A non-search intent, a missing or empty query, or an unavailable search all fall through
		// to the empty not-found state at the end.
		if (Util.equal(intent.getAction(), Intent.ACTION_SEARCH)) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			if (query != null && !query.isEmpty()) {
				try {
					MapSearchTransaction tx = new MapSearchTransaction(query) {
						@Override
						protected void onPostExecute(ArrayList<MapSearchResult> results) {
							// A null result list is treated as empty.
							adapter.reset(results);
							if (results != null && results.size() > 0) {
								Util.animateViewVisibility(list, View.VISIBLE);
							} else {
								Util.animateViewVisibility(notFound, View.VISIBLE);
							}
							Util.animateViewVisibility(progress, View.GONE);
						}
					};
					tx.execute();
					// Skips the fallback below; progress stays visible until onPostExecute runs.
					return;
				} catch (MapSearchTransaction.SearchUnavailableException e) {
				}
			}
		}
		adapter.reset(null);
		Util.animateViewVisibility(notFound, View.VISIBLE);
		Util.animateViewVisibility(progress, View.GONE);
	}

	private class ResultsAdapter extends RecyclerView.Adapter<ResultHolder> {

		private ArrayList<MapSearchResult> data = new ArrayList<>();

		@Override
		public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(MapSearchActivity.this)
					.inflate(R.layout.item_map_search_result, parent, false);
			return new ResultHolder(v);
		}

		@Override
		public void onBindViewHolder(ResultHolder holder, int position) {
			holder.bind(data.get(position));
		}

		@Override
		public int getItemCount() {
			return data.size();
		}

		/**
		 * Results are sorted only when both saved centre coordinates exist and are known, and
		 * results without a position go last: distances 5 km, none and 2 km sort to 2 km, 5 km,
		 * none. Collections.sort is stable, so equal distances and an unsorted list keep the
		 * received order.
		 */
		private void reset(ArrayList<MapSearchResult> results) {
			data.clear();
			if (results != null) {
				data.addAll(results);
			}
			Double lat = Settings.getInstance().mapLatitude.get();
			Double lon = Settings.getInstance().mapLongitude.get();
			if (lat != null && lon != null) {
				final GeoCoordinate aim = new GeoCoordinate(lat, lon);
				if (!aim.isUnknown()) {
					Collections.sort(data, new Comparator<MapSearchResult>() {
						@Override
						public int compare(MapSearchResult a, MapSearchResult b) {
							GeoCoordinate posA = a.getPosition();
							GeoCoordinate posB = b.getPosition();
							if (posA == null) {
								return posB == null ? 0 : 1;
							}
							return posB == null ? -1 : Double.compare(
									posA.getDistanceTo(aim),
									posB.getDistanceTo(aim));
						}
					});
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public void onViewAttachedToWindow(ResultHolder holder) {
			super.onViewAttachedToWindow(holder);
			holder.onAttach();
		}

		@Override
		public void onViewDetachedFromWindow(ResultHolder holder) {
			super.onViewDetachedFromWindow(holder);
			holder.onDetach();
		}
	}

	private class ResultHolder extends RecyclerView.ViewHolder
			implements TargetUpdateListener {

		TextView title;
		TextView desc;
		MapSearchResult result;

		ResultHolder(View v) {
			super(v);
			title = v.findViewById(R.id.title);
			desc = v.findViewById(R.id.description);
			// A result without a known position does nothing on tap and the activity stays open.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (result != null) {
						GeoCoordinate pos = result.getPosition();
						if (pos != null && !pos.isUnknown()) {
							Settings.getInstance().mapForceLatitude.set(pos.getLatitude());
							Settings.getInstance().mapForceLongitude.set(pos.getLongitude());
							MapSearchActivity.this.finish();
						}
					}
				}
			});
		}

		void bind(MapSearchResult result) {
			this.result = result;

			title.setText(result.getName());
			updateDesc();
		}

		/**
		 * Joins up to three parts with newlines, with first tracking whether a separator is
		 * needed. NaN marks a distance that is missing, and the distance line uses one of three
		 * format strings depending on which distances exist; with neither, no distance line is
		 * added.
		 */
		private void updateDesc() {
			boolean first = true;
			StringBuilder sb = new StringBuilder();
			String extra = result.getExtra();
			if (extra != null && !extra.isEmpty()) {
				sb.append(extra);
				first = false;
			}
			MapSource map = result.getMapSource();
			if (map != null) {
				if (!first) {
					sb.append("\n");
				}
				sb.append(map.getFullName());
				first = false;
			}
			GeoCoordinate pos = result.getPosition();
			if (pos != null && !pos.isUnknown()) {
				GeoCoordinate aimPos = null;
				Double lat = Settings.getInstance().mapLatitude.get();
				Double lon = Settings.getInstance().mapLongitude.get();
				if (lat != null && lon != null) {
					aimPos = new GeoCoordinate(lat, lon);
					if (aimPos.isUnknown()) {
						aimPos = null;
					}
				}
				double aimDistance = Double.NaN;
				if (aimPos != null) {
					aimDistance = aimPos.getDistanceTo(pos);
				}
				GeoCoordinate mePos = TargetManager.getInstance().getLocalUser().getPosition();
				double meDistance = Double.NaN;
				if (mePos != null && !mePos.isUnknown()) {
					meDistance = mePos.getDistanceTo(pos);
				}

				if (!Double.isNaN(aimDistance)) {
					if (!Double.isNaN(meDistance)) {
						if (!first) {
							sb.append("\n");
						}
						sb.append(String.format(getString(R.string.search_map_distance_aim_user),
								NumberFormatter.formatDistance(aimDistance),
								NumberFormatter.formatDistance(meDistance)));
					} else {
						if (!first) {
							sb.append("\n");
						}
						sb.append(String.format(getString(R.string.search_map_distance_aim),
								NumberFormatter.formatDistance(aimDistance)));
					}
				} else if (!Double.isNaN(meDistance)) {
					if (!first) {
						sb.append("\n");
					}
					sb.append(String.format(getString(R.string.search_map_distance_user),
							NumberFormatter.formatDistance(meDistance)));
				}
			}
			desc.setText(sb.toString());
		}

		void onAttach() {
			updateDesc();
			TargetManager.getInstance().getLocalUser().addListener(this);
		}

		void onDetach() {
			TargetManager.getInstance().getLocalUser().removeListener(this);
		}

		@Override
		public void onTargetUpdated(TargetBase target, int part, int changes) {
			// Only updates whose changes mask has the bit of value 8 set refresh the description.
			if ((changes & 8) != 0) {
				updateDesc();
			}
		}
	}
}
