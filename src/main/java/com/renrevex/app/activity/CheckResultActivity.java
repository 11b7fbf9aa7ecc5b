/*
 * Builds a two-line list from the stored self-test. The saved error value is split into error
 * codes, and each code becomes a row whose first line is its problem text and whose second line is
 * its solution, both looked up through CheckResultBiz.
 */
package com.renrevex.app.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zenvovia.ble.BleStatusOperator;
import com.renrevex.app.R;
import com.renrevex.app.biz.CheckResultBiz;
import com.renrevex.app.module.db.DbCheckResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the problems of the stored self-test, each with its solution.
 */
public class CheckResultActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_result);
        List<Map<String, String>> rows = new ArrayList<>();
        DbCheckResult result = CheckResultBiz.getResult();
        // With no stored result the list still gets an adapter, with no rows.
        if (result != null) {
            for (BleStatusOperator.ErrorCode code : BleStatusOperator.parseErrorCode(result.getErrors())) {
                Map<String, String> row = new HashMap<>();
                row.put("problem", CheckResultBiz.getProblemByErrorCode(this, code));
                row.put("solution", CheckResultBiz.getSolutionByErrorCode(this, code));
                rows.add(row);
            }
        }
        ((ListView) findViewById(R.id.list_result)).setAdapter(new SimpleAdapter(this, rows,
                android.R.layout.simple_list_item_2, new String[]{"problem", "solution"},
                new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
