/*
 * Shows one FAQ question and its answer. It picks the question from the QuestionSet passed as
 * "faq_obj", matching its id against the "questionId" extra. If AppUtil.resetApplicationState
 * reports a reset, onCreate returns before any layout is set. On a tablet in landscape the
 * activity finishes right after filling in its views.
 */
package com.alroto.handheld;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;

import app.content.QuestionSet;

import java.util.ArrayList;

public class AnswerActivity extends BaseActivity {
    private TextView questionText,answerText;
    private QuestionSet selectedFAQ;
    private String questionId;

    @Override
    public ToolbarHelper getToolbarBuilder() {
        ToolbarHelper builder = new ToolbarHelper(this);
        builder.title = getString(R.string.faq).toUpperCase();
        return builder;
    }

    @Override
    public boolean removeOnlyOnDestroy() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here skips setContentView, so no view in this activity may be touched on this
        // path.
        if (AppUtil.resetApplicationState(this)) {
            return;
        }
        setContentView(R.layout.answer_activity);
        adjustToolbar("AnswerActivity", false);
        questionId = getIntent().getStringExtra("questionId");
        selectedFAQ = getIntent().getParcelableExtra("faq_obj");
        questionText = (TextView) findViewById(R.id.question_txt);
        answerText = (TextView) findViewById(R.id.answer_txt);

        /**
         * Check the chosen question and retrieve it's corresponding answer
         * */
        ArrayList<QuestionSet.QuestionItem> qItem = selectedFAQ.questions;
        // A null question list leaves both text views unchanged.
        if(qItem!=null) {
            QuestionSet.QuestionItem questionItem;
            for (int i = 0; i < qItem.size(); i++) {
                questionItem = qItem.get(i);
                // questionId must be non-null because equalsIgnoreCase is called on it. Matching
                // ignores case, so if several items match, the last one's text is what remains.
                if (questionId.equalsIgnoreCase(questionItem.questionId)) {
                    questionText.setText(questionItem.question);
                    answerText.setText(questionItem.answer);
                }
            }
        }
        if(AppUtil.isActivityLandscape(this)){
            // Landscape alone is not enough; only a landscape tablet closes the activity.
            if(AppUtil.isTabletContext(this)){
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
