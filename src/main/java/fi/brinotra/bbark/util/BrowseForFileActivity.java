/*
 * Lets the user pick a file: once storage read permission is checked or requested, a background
 * task scans the system, data and, when mounted, external storage directories breadth-first for
 * files whose names end with the suffix extra. Each directory with matches is posted to the UI
 * thread and inserted as a sticky-header section kept in case-insensitive title order, while a
 * trailing section shows a progress bar until the scan ends. Tapping a file finishes the activity
 * with RESULT_OK and its absolute path in the path extra; destroying the activity asks the scan to
 * stop.
 */
package fi.brinotra.bbark.util;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayDeque;
import java.util.ArrayList;

import org.zakariya.stickyheaders.PatchedStickyHeaderLayoutManager;
import org.zakariya.stickyheaders.SectioningAdapter;

public class BrowseForFileActivity extends BBarkActivity {
    private static final int PERMISSION_READ_STORAGE = 1;
    private View notFound;
    private RecyclerView list;
    private Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the ui_started_up flag the activity closes at once, before any layout is set.
        if (!App.getInstance().onlyCheckUiFlag(R.id.ui_started_up)) {
            //App in limbo, get out of here
            finish();
            return;
        }

        setContentView(R.layout.activity_browse_for_file);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Optional string resource id for the title; 0 or absent keeps the label set by the base
        // class.
        int titleRes = getIntent().getIntExtra("title", 0);
        if (titleRes != 0) {
            setTitle(titleRes);
        }

        notFound = findViewById(R.id.not_found);
        list = (RecyclerView)findViewById(R.id.list);

        // With permission already granted the scan starts now; otherwise it starts from the
        // permission callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
              == PackageManager.PERMISSION_GRANTED) {
            readFiles();
        } else {
            ActivityCompat.requestPermissions(
                  this,
                  new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                  PERMISSION_READ_STORAGE
            );
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The scan starts for this request code whatever the grant result; directories that can't
        // be listed simply contribute no files.
        if (requestCode == PERMISSION_READ_STORAGE) {
            readFiles();
        }
    }

    private void readFiles() {
        // Constructing the adapter starts the background scan; a null suffix extra matches every
        // file.
        adapter = new Adapter(getIntent().getStringExtra("suffix"));
        list.setAdapter(adapter);
        list.setLayoutManager(new PatchedStickyHeaderLayoutManager());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adapter is null if the activity finished early or the scan never started; stop only sets
        // the cancel flag, which the scan checks once per directory.
        if (adapter != null) {
            adapter.stop();
        }
    }

    private class Adapter extends BBarkSectioningAdapter {
        /**
         * Guards cancelSearch, written on the UI thread by stop and read on the scan thread.
         */
        private final Object lock = new Object();
        private boolean cancelSearch;

        /**
         * Sections in case-insensitive title order; changed only inside runnables posted to the UI
         * thread, where the adapter callbacks also read it.
         */
        private ArrayList<Folder> folders = new ArrayList<>();
        /**
         * While true, one extra section after the folders holds a single progress item.
         */
        private boolean searching = true;

        Adapter(final String suffix) {
            new AsyncTask<Void, Void, Void>() {
                // A directory queued for listing plus the length of its search root's absolute
                // path, used to cut the root off section titles.
                class SearchItem {
                    SearchItem(File dir, int prefixLength) {
                        this.dir = dir;
                        this.prefixLength = prefixLength;
                    }
                    SearchItem(File dir) {
                        this.dir = dir;
                        // Used for roots, so a root's own title comes out empty and later becomes
                        // the path_root string.
                        this.prefixLength = dir.getAbsolutePath().length();
                    }
                    File dir;
                    int prefixLength;
                };

                @Override
                protected Void doInBackground(Void... params) {

                    ArrayDeque<SearchItem> dirs = new ArrayDeque<>();
                    // Each root carries its own prefix length, inherited by every subdirectory
                    // queued under it.
                    dirs.add(new SearchItem(Environment.getRootDirectory()));
                    dirs.add(new SearchItem(Environment.getDataDirectory()));
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        dirs.add(new SearchItem(Environment.getExternalStorageDirectory()));
                    }

                    FileFilter ff = new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            // Directories always pass so the scan can descend; files match their
                            // name's suffix case-insensitively, e.g. suffix .TXT accepts
                            // notes.txt.
                            return file.isDirectory()
                                  || suffix == null
                                  || file.getName().toLowerCase().endsWith(suffix.toLowerCase());
                        }
                    };

                    while (!dirs.isEmpty()) {
                        synchronized (lock) {
                            // Cancel is checked once per directory, so the directory being listed
                            // when stop is called is still finished.
                            if (cancelSearch) return null;
                        }
                        // removeFirst with addLast makes the walk breadth-first, shallow
                        // directories before deeper ones.
                        SearchItem searchItem = dirs.removeFirst();
                        File[] files = null;
                        try {
                            // listFiles returns null for unreadable paths, and any exception is
                            // dropped, so such a directory just contributes nothing.
                            files = searchItem.dir.listFiles(ff);
                        } catch (Exception e) {
                        }
                        ArrayList<File> foundFiles = null;

                        if (files != null) for (File file : files) {
                            if (file.isDirectory()) {
                                dirs.addLast(new SearchItem(file, searchItem.prefixLength));
                            } else {
                                if (foundFiles == null) foundFiles = new ArrayList<>();
                                foundFiles.add(file);
                            }
                        }

                        if (foundFiles != null) {
                            // Title is the path relative to its root: with root /sdcard (prefix
                            // 7), /sdcard/Download gives /Download, then Download once the leading
                            // slash is dropped.
                            String dir = searchItem.dir.getAbsolutePath().substring(searchItem.prefixLength);
                            if (dir.length() > 0 && dir.charAt(0) == '/') {
                                dir = dir.substring(1);
                            }
                            if (dir.isEmpty()) {
                                dir = getString(R.string.path_root);
                            }
                            final Folder folder = new Folder(dir, foundFiles);
                            // Only a finished per-directory list crosses threads; the insert runs
                            // on the UI thread so folders and the insert notification stay in
                            // step.
                            App.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Inserts before the first title that sorts after it, keeping
                                    // the order; equal titles go after existing ones, and a title
                                    // later than all is appended.
                                    for (int i = 0; i < folders.size(); i++) {
                                        if (folders.get(i).getTitle().compareToIgnoreCase(folder.getTitle()) > 0) {
                                            folders.add(i, folder);
                                            notifySectionInserted(i);
                                            return;
                                        }
                                    }
                                    folders.add(folder);
                                    notifySectionInserted(folders.size() - 1);
                                }
                            });
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    searching = false;
                    // searching is already false, so this removes the progress section that sat at
                    // index folders.size().
                    notifySectionRemoved(folders.size());
                    // With no matching file anywhere, the list is swapped for the not-found view.
                    if (folders.isEmpty()) {
                        list.setVisibility(View.GONE);
                        Util.animateViewVisibility(notFound, View.VISIBLE);
                    }
                }
            }.execute();
        }

        void stop() {
            synchronized (lock) {
                cancelSearch = true;
            }
        }

        @Override
        public int getNumberOfSections() {
            // Sections beyond the folders: exactly one while searching, the progress section.
            return folders.size() + (searching ? 1 : 0);
        }

        @Override
        public int getNumberOfItemsInSection(int sectionIndex) {
            // The progress section has a single item, which is bound with a null file.
            return sectionIndex < folders.size() ? folders.get(sectionIndex).files.size() : 1;
        }

        @Override
        public boolean doesSectionHaveHeader(int sectionIndex) {
            // Only the progress section has no header.
            return sectionIndex < folders.size();
        }

        @Override
        public boolean doesSectionHaveFooter(int sectionIndex) {
            return false;
        }

        @Override
        public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
            final View view = LayoutInflater.from(BrowseForFileActivity.this).inflate(R.layout.group_folder, parent, false);
            return new FolderHolder(view);
        }

        @Override
        public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
            final View view = LayoutInflater.from(BrowseForFileActivity.this).inflate(R.layout.item_file, parent, false);
            return new FileHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int sectionIndex, int headerType) {
            FolderHolder holder = (FolderHolder) viewHolder;
            holder.bind(sectionIndex < folders.size() ? folders.get(sectionIndex) : null);
        }

        @Override
        public void onBindItemViewHolder(ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemType) {
            FileHolder holder = (FileHolder) viewHolder;
            Folder folder = sectionIndex < folders.size() ? folders.get(sectionIndex) : null;
            // A null file makes the holder show the progress bar instead of a name.
            holder.bind(folder != null ? folder.files.get(itemIndex) : null);
        }

        private class Folder {
            String dir;
            ArrayList<File> files;
            Folder(String dir, ArrayList<File> files) {
                this.dir = dir;
                this.files = files;
            }
            String getTitle() {
                return dir;
            }
        }

        private class FolderHolder extends HeaderViewHolder {
            TextView title;
            FolderHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.group_title);
            }
            void bind(Folder folder) {
                if (folder != null) {
                    title.setText(folder.getTitle());
                }
            }
        }


        private class FileHolder extends ItemViewHolder {
            TextView title;
            ProgressBar progress;

            FileHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.title);
                progress = (ProgressBar) itemView.findViewById(R.id.progress);
            }

            /**
             * View holders are reused, so both visibilities are set on every bind and the click
             * listener captures the file of the latest bind.
             */
            void bind(final File file) {
                if (file == null) {
                    title.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                } else {
                    title.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    title.setText(file.getName());
                    title.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Result for the caller: the chosen file's absolute path under the
                            // path extra.
                            Intent intent = new Intent();
                            intent.putExtra("path", file.getAbsolutePath());
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }
            }
        }
    }
}
