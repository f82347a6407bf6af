/*
 * Lets the user pick a phone number and returns it as the "number" extra with RESULT_OK. The list
 * shows the ClientTargets that are not UserTargets first, then device contacts that have a phone
 * number, and a case-insensitive search in the action bar narrows both groups. The activity closes
 * at once unless the app's startup UI flag is set. The adapter is built in onCreate when
 * READ_CONTACTS is already granted, otherwise after the permission answer arrives.
 */
package fi.brinotra.bbark.widget;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.ClientTarget;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.UserTarget;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.Snacker;

import java.util.ArrayList;

/**
 * Provide a view to select phone numbers
 */

public class PhoneNumberChooserActivity extends BBarkActivity {

    private RecyclerView recycler;
    private ContactsAdapter adapter;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the contacts
     * request.
     */
    private static final int PERMISSION_QUERY_CONTACTS=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes without setting a layout when startup has not happened; the return skips all
        // view setup below.
        if(!App.getInstance().onlyCheckUiFlag(R.id.ui_started_up)){
            finish();
            return;
        }
        setContentView(R.layout.activity_phone_number_chooser);
        if(getSupportActionBar()!=null) getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        recycler  =findViewById(R.id.activity_phone_number_chooser);

        // With the permission already granted the list is built now; otherwise building waits for
        // onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)==
                PackageManager.PERMISSION_GRANTED){
            setupView();
        }
        else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    PERMISSION_QUERY_CONTACTS);
        }
    }

    /**
     * Each call creates a fresh adapter, which reads targets and contacts in its constructor, and
     * attaches it with a vertical list layout.
     */
    private void setupView(){
        adapter=new ContactsAdapter();
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Tints every menu icon with the foreground color. mutate gives each drawable its own
        // state, so the filter does not spread to other users of the same resource.
        getMenuInflater().inflate(R.menu.just_searchable,menu);
        int l=menu.size();
        for(int i=0; i<l; ++i){
            Drawable drawable=menu.getItem(i).getIcon();
            if(drawable!=null){
                drawable.mutate().setColorFilter(
                        ContextCompat.getColor(this,R.color.colorForeground), PorterDuff.Mode.SRC_ATOP);
            }
        }

        // Both submitted and typed text refilter the list, so results follow each keystroke.
        // Closing the search view passes null to restore the full list.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.filter(newText);
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                adapter.filter(null);
                return true;
            }
        });
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        switch(requestCode){
            case PERMISSION_QUERY_CONTACTS:
                App.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty result array, as with a cancelled request, counts as a refusal.
                        // The list is still built afterwards; without the permission the adapter
                        // shows only targets.
                        if(grantResults.length==0 || grantResults[0]!=PackageManager.PERMISSION_GRANTED){
                            Snacker.longSnack(R.string.contacts_no_permission, R.string.action_settings,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            App.getInstance().startAppSettings();
                                        }
                                    });
                        }
                        setupView();
                    }
                });
                break;
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }

    /**
     * Holds the row's root layout, which is the click target, plus its icon and name views.
     */
    private class ContactHolder extends RecyclerView.ViewHolder{

        LinearLayout layout;
        AppCompatImageView icon;
        TextView name;

        ContactHolder(View v) {
            super(v);
            layout=(LinearLayout) v;
            icon=layout.findViewById(R.id.contact_icon);
            name=layout.findViewById(R.id.contact_name);
        }
    }

    /**
     * Keeps full lists of targets and contacts, and filtered copies that are actually shown.
     * Positions below targets.size() are targets and the rest are contacts.
     */
    private class ContactsAdapter extends RecyclerView.Adapter<ContactHolder>{

        private ArrayList<ClientTarget> allTargets=new ArrayList<>();
        private ArrayList<ContactEntry> allEntries=new ArrayList<>();
        /**
         * Filtered lists rebuilt by filter; getItemCount and onBindViewHolder read only these two.
         */
        private ArrayList<ClientTarget> targets=new ArrayList<>();
        private ArrayList<ContactEntry> contactEntries=new ArrayList<>();

        ContactsAdapter(){
            for(ClientTarget t : TargetManager.getInstance().filterByClass(ClientTarget.class)){
                if(!(t instanceof UserTarget)) allTargets.add(t);
            }
            // Without the permission the contacts query is skipped and only targets are listed.
            if(ContextCompat.checkSelfPermission(PhoneNumberChooserActivity.this,
                    Manifest.permission.READ_CONTACTS)!=PackageManager.PERMISSION_GRANTED){
                filter(null);
                return;
            }

            ContentResolver cr=getContentResolver();
            // Fetches id, display name and the has-number flag for every contact, sorted by
            // display name. The null selection returns all rows; those without a number are
            // dropped below.
            Cursor cur=cr.query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.Contacts.HAS_PHONE_NUMBER},
                    null, null, ContactsContract.Contacts.DISPLAY_NAME);
            if(cur!=null){
                int colId=cur.getColumnIndex(ContactsContract.Contacts._ID);
                int colName=cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int colHasNumber=cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
                // moveToFirst is false on an empty cursor, so the do-while never reads a missing
                // row.
                if(cur.moveToFirst()){
                    do{
                        if(cur.getInt(colHasNumber)>0){
                            allEntries.add(new ContactEntry(cur.getString(colId),
                                    cur.getString(colName)));
                        }
                    }while(cur.moveToNext());
                }
                cur.close();
            }
            filter(null);
        }

        @Override
        public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v=getLayoutInflater().inflate(R.layout.item_contact_list,parent,false);
            return new ContactHolder(v);
        }

        @Override
        public void onBindViewHolder(ContactHolder holder, int position) {
            // Example: with 2 targets and 3 contacts, position 1 binds the second target and
            // position 3 binds contact index 1.
            if(position<targets.size()){
                final ClientTarget t=targets.get(position);
                holder.icon.setImageResource(t.getStyle().getDrawable());
                holder.icon.setColorFilter(t.getColor().getFilter());
                holder.name.setText(t.getName());
                // Clicking a target returns its stored phone number at once, with no further
                // query.
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent data = new Intent();
                        data.putExtra("number", t.getPhoneNumber());
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            } else {
                final ContactEntry e = contactEntries.get(position-targets.size());
                holder.icon.setImageResource(R.drawable.ic_contact_phone_black_24dp);
                holder.icon.setColorFilter(ContextCompat.getColor(PhoneNumberChooserActivity.this,R.color.colorForeground));
                holder.name.setText(e.name);
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The number is looked up only on click, using the first phone row for the
                        // contact id. If the query returns no rows, nothing is returned and the
                        // activity stays open.
                        Cursor c=getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{e.id},null);
                        if(c!=null){
                            if(c.moveToFirst()){
                                String number= c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                Intent data = new Intent();
                                data.putExtra("number", number);
                                setResult(RESULT_OK, data);
                                finish();
                            }
                            // Still reached after finish, since finish does not end this method,
                            // so the cursor is closed in both cases.
                            c.close();
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return targets.size()+contactEntries.size();
        }

        /**
         * Rebuilds both shown lists from the full ones. Null keeps everything; otherwise an entry
         * stays when its lowercased name contains the lowercased query, so "ann" matches "Joanna"
         * and an empty query matches all. notifyDataSetChanged then rebinds every row.
         */
        void filter(String filter){
            targets.clear();
            contactEntries.clear();
            if(filter==null){
                targets.addAll(allTargets);
                contactEntries.addAll(allEntries);
            } else {
                filter=filter.toLowerCase();
                for(ClientTarget t : allTargets){
                    if(t.getName().toLowerCase().contains(filter)) targets.add(t);
                }
                for(ContactEntry e : allEntries){
                    if(e.name.toLowerCase().contains(filter)) contactEntries.add(e);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * The id is the selection argument for the phone lookup; the name is shown and searched.
         */
        private class ContactEntry {
            final String id;
            final String name;
            ContactEntry(String id, String name){
                this.id=id;
                this.name=name;
            }
        }
    }
}
