/*
 * Lists the photo categories allowed for a case and opens the photo-submit screen for the one
 * tapped. onCreate reads CASE_NUM and a #-separated TYPE of category values, loads the parallel
 * name and value string arrays, and maps each value to its name. It builds the list only after
 * that, because the adapter wraps selectedTypes. A tap turns the row back into its index in the
 * full name array and records the case and index in PhotoStore's static fields, telling the next
 * screen to clear when either changed.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelderio.smartvideophone.ansheng.photo.PhotoStore;
import com.pelderio.smartvideophone.ansheng.photo.UI_Published;
import com.pelderio.smartvideophone.astp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UploadTypeActivity extends Activity {
    private String caseNum;
    private String type;

    /**
     * These are static and reloaded on every onCreate. Names and values are matched by position,
     * so the two arrays must keep the same length and order.
     */
    private static List<String> allTypeNames, allTypeValues;
    private List<String> selectedTypes;

    private ListView typeListView;
    private Button backButton;

    private void initViews() {
        ((TextView) findViewById(R.id.txt)).setText(getString(R.string.upload_type_title));

        backButton = (Button) findViewById(R.id.leftBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        typeListView = (ListView) findViewById(R.id.listview_type);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, R.layout.item_upload_type, R.id.btn_type, selectedTypes);
        typeListView.setAdapter(adapter);
        typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row position is not the category index. With names [A, B, C] and TYPE resolving
                // to [C], row 0 gives requestType 2.
                int requestType = allTypeNames.indexOf(selectedTypes.get(position));
                openPhotoUpload(requestType);
            }
        });
    }

    private void openPhotoUpload(int requestType) {
        // 打开 相册提交 页面
        Intent intent = new Intent(UploadTypeActivity.this, UI_Published.class);
        // clear is computed before PhotoStore is updated. Reopening the same case and category
        // keeps it false.
        boolean clear = !PhotoStore.currentCaseNum.equals(caseNum) || PhotoStore.currentType != requestType;
        PhotoStore.currentType = requestType;
        PhotoStore.currentCaseNum = caseNum;
        intent.putExtra("CASE_NUM", caseNum);
        intent.putExtra("CLEAR", clear);
        startActivity(intent);
    }

    /**
     * 将 "#" 分隔的类型值转换为对应的类型名称, 生成 selectedTypes
     */
    private void buildSelectedTypes() {
        List<String> types = Arrays.asList(type.split("#"));
        selectedTypes = new ArrayList<>();
        for (int i = 0; i < types.size(); ++i) {
            // Values not found in the array are dropped silently. For example, a TYPE of two
            // values with one unknown gives a one-row list.
            int index = allTypeValues.indexOf(types.get(i));
            if (index != -1) {
                selectedTypes.add(allTypeNames.get(index));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_type);
        caseNum = getIntent().getStringExtra("CASE_NUM");
        type = getIntent().getStringExtra("TYPE");

        allTypeNames = Arrays.asList(getResources().getStringArray(R.array.upload_photo_type_name));
        allTypeValues = Arrays.asList(getResources().getStringArray(R.array.upload_photo_type_value));
        buildSelectedTypes();

        initViews();
    }
}
