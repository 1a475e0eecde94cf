/*
 * Ad screen that shows each requested post in one vertical column as its image, if the file
 * exists, followed by its name. Opening it adds one to each post's display count and calls the
 * PopManager listener's onOpen. Destroying it clears the static instance and calls onClose. A tap
 * on the column finishes it.
 */
package com.milelia.ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milelia.PopManager;
import com.milelia.db.DbAccess;
import com.milelia.net.MSE;
import com.milelia.util.StorageUtil;

import java.io.File;

/**
 * 광고 화면: 1 일반모드 (불투명 배경), 3 오버레이 (반투명 배경)
 */
public class MA extends Activity {
    /**
     * Set in onCreate and cleared in onDestroy so other code can reach the open screen. A second
     * screen overwrites it.
     */
    private static MA instance;

    public static MA getInstance() {
        return instance;
    }

    public static String toString(String text, int id) {
        return text + id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        String[] names = getIntent().getStringArrayExtra(MA.toString("", 6 + (126 + 6) + 126));
        // Any mode other than 3 gives the opaque white layout, including an absent extra, which
        // reads as 1.
        boolean overlay = getIntent().getIntExtra(MSE.subSequence(47 + (35 + 47) + 35, ""), 1) == 3;

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(overlay ? 0x99000000 : Color.WHITE);
        column.setOnClickListener(v -> finish());
        for (String name : names) {
            File file = StorageUtil.imageFile(this, name);
            // A missing image still leaves the post's name in the column.
            if (file.exists()) {
                ImageView image = new ImageView(this);
                image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                column.addView(image);
            }
            TextView text = new TextView(this);
            text.setText(name);
            text.setTextColor(overlay ? Color.WHITE : Color.BLACK);
            column.addView(text);
        }
        setContentView(column);

        // Counting happens on every creation, so a recreated screen counts its posts again.
        DbAccess.getInstance(this).addDisplayCount(names);
        PopManager.CallbackListener listener = PopManager.getListener();
        if (listener != null) listener.onOpen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        PopManager.CallbackListener listener = PopManager.getListener();
        if (listener != null) listener.onClose();
    }
}
