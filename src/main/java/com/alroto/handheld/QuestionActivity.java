/*
 * Lists the questions of one FAQ set passed in the faq_obj extra and opens AnswerActivity for a
 * tapped question, sending its id under QUESTION_ID together with the whole set. The list is wired
 * up only when both the list view and the set's questions exist, and the activity closes itself on
 * a tablet in landscape.
 */
package com.alroto.handheld;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.content.QuestionSet;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.ui.FaqQuestionsAdapter;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;

import java.util.List;

public class QuestionActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Extra key under which the chosen question id is passed to AnswerActivity.
     */
    public static final String QUESTION_ID = "questionId";

    private ListView questionsList;
    private List<QuestionSet.QuestionItem> questions;
    private FaqQuestionsAdapter adapter;
    private QuestionSet selectedFAQ;

    @Override
    public boolean removeOnlyOnDestroy() {
        return false;
    }

    @Override
    public ToolbarHelper getToolbarBuilder() {
        ToolbarHelper toolbarBuilder = new ToolbarHelper(this);
        toolbarBuilder.title = getString(R.string.faq);
        return toolbarBuilder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When resetApplicationState returns true, the screen is not built.
        if (AppUtil.resetApplicationState(this)) return;
        setContentView(R.layout.question_activity);
        adjustToolbar("QuestionActivity", false);
        questionsList = findViewById(R.id.questions_list);

        Intent i = getIntent();
        selectedFAQ = i.getParcelableExtra("faq_obj");

        if (selectedFAQ != null) {
            questions = selectedFAQ.questions;
        }
        // Without a set or a list view, the adapter and click listener stay unset, so no clicks
        // reach onItemClick.
        if (questionsList != null && questions != null) {
            adapter = new FaqQuestionsAdapter(this, selectedFAQ.questions);
            questionsList.setAdapter(adapter);
            questionsList.setOnItemClickListener(this);
        }
        // The list is built first and the activity is then finished at once on a tablet in
        // landscape, so this screen stays open only in the other layouts.
        if (AppUtil.isActivityLandscape(this) && AppUtil.isTabletContext(this)) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String qId = null;
        // position indexes questions directly, since the adapter was built from the same list
        // object.
        if (questions != null) {
            QuestionSet.QuestionItem selectedQuestion = questions.get(position);
            if (selectedQuestion != null) {
                qId = selectedQuestion.questionId;
                // Marking the tapped item on the adapter and notifying it redraws the list with
                // the selection before AnswerActivity opens.
                adapter.selectedItem = selectedQuestion;
                adapter.notifyDataSetChanged();
                Intent intent = new Intent(QuestionActivity.this, AnswerActivity.class);
                intent.putExtra(QUESTION_ID, qId);
                intent.putExtra("faq_obj", selectedFAQ);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up button acts like back.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
