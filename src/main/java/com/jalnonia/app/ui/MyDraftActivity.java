/*
 * Lists the user's locally saved post drafts from the SQLite table post_draft, filtered by the uid
 * passed in the intent. initData runs again on every onResume and rebuilds drafts and the adapter
 * from the table. Long-press deletes a row by id after confirmation and removes the same object
 * from drafts. A tap opens the normal posting screen with the draft's id.
 */
package com.jalnonia.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.jalnonia.app.R;
import com.jalnonia.app.adapter.MyDraftAdapter;
import com.jalnonia.app.db.MyDatabaseHelper;
import com.jalnonia.app.entity.DraftEntity;
import com.jalnonia.app.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人中心——草稿箱
 */

public class MyDraftActivity extends Activity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    private ListView lvMyDraft;
    private ImageButton ibMyDraftBack;
    private String uid;
    private MyDatabaseHelper databaseHelper;
    /**
     * Rebuilt only when the query returns rows. The adapter draws from this same list, so a
     * removal here shows after notifyDataSetChanged.
     */
    private List<DraftEntity> drafts;
    private MyDraftAdapter draftAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_draft);
        uid = getIntent().getStringExtra("uid");
        lvMyDraft = (ListView) findViewById(R.id.lv_my_draft);
        ibMyDraftBack = (ImageButton) findViewById(R.id.ib_my_draft_back);
        // Opens the database file jalnonia.db at schema version 1 through the app's helper.
        databaseHelper = new MyDatabaseHelper(this, "jalnonia.db", null, 1);
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queries again on every resume, so the list matches the table after returning from the
        // posting screen.
        initData();
    }

    private void setListener() {
        ibMyDraftBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lvMyDraft.setOnItemLongClickListener(this);
        lvMyDraft.setOnItemClickListener(this);
    }

    private void initData() {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String selection = "uid=?";
        // Concatenating with "" turns a null uid into the text "null" instead of passing null as a
        // bind argument.
        String[] selectionArgs = new String[]{"" + uid};
        // A null column list selects all columns, and with no ORDER BY the rows come back in
        // whatever order SQLite returns.
        Cursor cursor = db.query("post_draft", null, selection, selectionArgs, null, null, null);
        // moveToFirst returns false when no draft matches the uid, which leads to the no-drafts
        // branch.
        if ((cursor.moveToFirst())) {
            drafts = new ArrayList<>();
            do {
                DraftEntity draft = new DraftEntity();
                draft.setId(cursor.getInt(cursor.getColumnIndex("id")));
                draft.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
                draft.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                draft.setContent(cursor.getString(cursor.getColumnIndex("content")));
                draft.setAddTime(cursor.getString(cursor.getColumnIndex("add_time")));
                draft.setPostags(cursor.getString(cursor.getColumnIndex("postags")));

                drafts.add(draft);
            } while (cursor.moveToNext());
            if (!cursor.isClosed()) {
                cursor.close();
            }

            draftAdapter = new MyDraftAdapter(this, drafts);
            lvMyDraft.setAdapter(draftAdapter);
            ToastUtil.showLongToast(this, "长按可以删除草稿哦~~~");
        } else {
            // The alert only informs the user and clears nothing itself; the adapter is cleared on
            // the next line.
            new AlertDialog.Builder(this, 5)
                    .setTitle("提示")
                    .setMessage("暂无草稿")
                    .setPositiveButton("确定", null)
                    .show();
            // Removes the adapter so rows from an earlier resume do not stay on screen once the
            // table is empty.
            lvMyDraft.setAdapter(null);
            cursor.close();
        }
    }

    // 删除草稿
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Captured as final so the dialog's click handler deletes and removes this exact entity,
        // not whatever sits at the position later.
        final DraftEntity draftEntity = drafts.get(position);
        new AlertDialog.Builder(this,5)
                .setTitle("删除操作提示")
                .setMessage("确定删除该草稿？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SQLiteDatabase db = databaseHelper.getWritableDatabase();
                        String whereClause = "id=?";
                        String[] whereArgs = new String[]{"" + draftEntity.getId()};
                        // delete returns the number of rows removed, so 0 means no row with this
                        // id was found and the list stays unchanged.
                        int result = db.delete("post_draft", whereClause, whereArgs);
                        if (result > 0) {
                            ToastUtil.showShortToast(MyDraftActivity.this, "删除草稿成功！");
                            drafts.remove(draftEntity);
                            draftAdapter.notifyDataSetChanged();
                        } else {
                            ToastUtil.showShortToast(MyDraftActivity.this, "删除草稿失败！");
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
        // Returning true consumes the long press, so onItemClick does not also fire for the same
        // gesture.
        return true;
    }

    // 带草稿信息跳转至普通贴发帖页面
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DraftEntity draftEntity = (DraftEntity) parent.getItemAtPosition(position);
        Intent intent = new Intent(this, PostingNormalActivity.class);
        // Passes only the draft's integer id under the extra "id"; the posting screen receives no
        // other draft fields.
        intent.putExtra("id", draftEntity.getId());
        startActivity(intent);

    }
}
