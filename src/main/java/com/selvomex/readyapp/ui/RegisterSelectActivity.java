/*
 * Hosts a RegisterSelectFragment built from the header, the maximum selection and the
 * SelectableItem list passed in the intent. The two factory methods differ only in whether
 * extra_max_selection is set, and without it onCreate reads -1. The fragment is added only on
 * first creation; after recreation, the fragment manager restores the one it already holds.
 */
package com.selvomex.readyapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;

import java.util.ArrayList;

public class RegisterSelectActivity extends BaseActivity {

    /**
     * Adds extra_max_selection. createIntent below leaves it out, and onCreate then reads -1.
     */
    public static Intent createIntentWithLimit(Context context, String header, int maxSelection,
                                               ArrayList<SelectableItem> objectList) {
        Intent intent = new Intent(context, RegisterSelectActivity.class);
        intent.putExtra("extra_header", header);
        intent.putExtra("extra_max_selection", maxSelection);
        intent.putParcelableArrayListExtra("extra_object_list", objectList);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        ((App) getApplicationContext()).getAppDatabase().inject(this);
        // Window features must be requested before super.onCreate and setContentView add content.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_single_fragment);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String header = intent.getStringExtra("extra_header");
            int maxSelection = intent.getIntExtra("extra_max_selection", -1);
            ArrayList<SelectableItem> objectList = intent.getParcelableArrayListExtra("extra_object_list");
            // Passes the extras through unchanged; a missing list arrives as null.
            Bundle arguments = RegisterSelectFragment.createArguments(header, maxSelection, objectList);
            Fragment fragment = new RegisterSelectFragment();
            fragment.setArguments(arguments);
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.container, fragment);
            trans.commit();
        }
    }

    public static Intent createIntent(Context context, String header, ArrayList<SelectableItem> objectList) {
        Intent intent = new Intent(context, RegisterSelectActivity.class);
        intent.putExtra("extra_header", header);
        intent.putParcelableArrayListExtra("extra_object_list", objectList);
        return intent;
    }

    /**
     * Parcelable so that the list can travel in an intent extra. maxSelection defaults to -1 in
     * each instance.
     */
    public static class SelectableItem implements Parcelable {
        public int itemId;
        public String title;
        public String subtitle;
        public boolean selected;
        public int maxSelection = -1;

        public SelectableItem() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order of these writes must match the Parcel constructor below, which reads
            // itemId, title, subtitle, the selected byte and maxSelection in the same order.
            // selected true is written as 1 and read back as true, since any non-zero byte counts
            // as true.
            dest.writeInt(this.itemId);
            dest.writeString(this.title);
            dest.writeString(this.subtitle);
            dest.writeByte((byte) (selected ? 1 : 0));
            dest.writeInt(maxSelection);
        }

        public SelectableItem(Parcel in) {
            this.itemId = in.readInt();
            this.title = in.readString();
            this.subtitle = in.readString();
            this.selected = in.readByte() != 0;
            this.maxSelection = in.readInt();
        }

        /**
         * Used by getParcelableArrayListExtra in onCreate to rebuild each item.
         */
        public static final Creator<SelectableItem> CREATOR = new Creator<SelectableItem>() {
            @Override
            public SelectableItem createFromParcel(Parcel source) {
                return new SelectableItem(source);
            }

            @Override
            public SelectableItem[] newArray(int size) {
                return new SelectableItem[size];
            }
        };
    }
}
