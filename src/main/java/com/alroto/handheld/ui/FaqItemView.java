/*
 * An expandable FAQ section, made of a header that shows the set's name in upper case with an
 * arrow. When expanded, a body lists each question with its HTML answer, where plain web
 * addresses, emails, phone numbers and map addresses are also turned into links. Clicking the
 * header toggles the expanded flag, removes any current body and calls setState, which builds a
 * new body from the data on every expand.
 */
package com.alroto.handheld.ui;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.content.QuestionSet;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;

public final class FaqItemView
    extends LinearLayout
    implements android.view.View.OnClickListener
{

    public View body;
    public ImageView arrowImage;
    public QuestionSet dataProvider;
    public android.view.View header;
    public LayoutInflater inflater;
    /**
     * Holds 99 or 100, as set through setState.
     */
    public int state;
    public boolean expanded;

    public FaqItemView(Context context, QuestionSet qna)
    {
        super(context);
        AppUtil.describeObject(this);
        expanded = false;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOrientation(VERTICAL);
        // Padding is in pixels: 2 left and right, 1 top and bottom.
        setPadding(2, 1, 2, 1);
        // The inflater must be set before setDataProvider, which inflates the header with it.
        setInflater(LayoutInflater.from(context));
        setDataProvider(qna);
    }

    public View getBody()
    {
        return body;
    }

    public QuestionSet getDataProvider()
    {
        return dataProvider;
    }

    public View getHeader()
    {
        return header;
    }

    public LayoutInflater getInflater()
    {
        return inflater;
    }

    public int getState()
    {
        return state;
    }

    public void onClick(View view)
    {
        boolean flag;
        if(expanded)
            flag = false;
        else
            flag = true;
        // The flag is flipped first, so setState below receives the new state: a collapsed view
        // gets 100, an expanded one gets 99.
        expanded = flag;
        // The old body is removed on both paths; collapsing leaves it removed, and expanding adds
        // a new one in setState.
        if(getBody() != null)
            removeView(getBody());
        if(expanded)
            setState(100);
        else
            setState(99);
    }

    public void setBody(View view)
    {
        body = view;
    }

    public void setDataProvider(QuestionSet qna)
    {
        dataProvider = qna;
        View headerView = getInflater().inflate(R.layout.faq_control_header, null);
        // Full width and wrapped height, using the platform's -1 and -2 layout sizes.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
        arrowImage = (ImageView)headerView.findViewById(R.id.arrow_image);
        arrowImage.setImageResource(R.drawable.arrow_solid_right_white);
        TextView title = (TextView)headerView.findViewById(R.id.faq_title_text);
        // The set's name must be non-null, because it is upper-cased here.
        title.setText(getDataProvider().name.toUpperCase());
        setHeader(headerView);
        addView(headerView, params);
        // Only the header receives clicks, so taps inside the answers never toggle the section.
        getHeader().setOnClickListener(this);
    }

    public void setHeader(View view)
    {
        header = view;
    }

    public void setInflater(LayoutInflater layoutinflater)
    {
        inflater = layoutinflater;
    }

    // 99 = collapsed, 100 = expanded
    public void setState(int i)
    {
        state = i;
        int j = getState();
        // State 99 only resets the arrow, because onClick has already removed the body.
        if(j == 99)
        {
            arrowImage.setImageResource(R.drawable.arrow_solid_right_white);
        }
        else if(j == 100)
        {
            arrowImage.setImageResource(R.drawable.arrow_solid_down_white);
            ArrayList<QuestionSet.QuestionItem> nestedItems = getDataProvider().questions;
            // A fresh body is inflated on each expand, so expanding twice never duplicates rows.
            ViewGroup body = (LinearLayout)getInflater().inflate(R.layout.faq_control_body, null);
            // A single params object is shared by every row and by the body itself. Its margins of
            // 20 left and 5 top are set inside the loop, so a set with no questions adds a body
            // without those margins.
            ViewGroup.MarginLayoutParams marginParams = new LinearLayout.LayoutParams(-1, -2);
            for(QuestionSet.QuestionItem nestedItem : nestedItems)
            {
                LinearLayout qaControl = (LinearLayout)getInflater().inflate(R.layout.faq_qa, null);
                TextView question = (TextView)qaControl.findViewById(R.id.faq_question_text);
                TextView answer = (TextView)qaControl.findViewById(R.id.faq_answer_text);
                question.setText(nestedItem.question.toUpperCase());
                Spannable text = new SpannableString(Html.fromHtml(nestedItem.answer));
                // Linkify.addLinks clears any existing URLSpans in the text it is given, so it
                // runs on a copy to keep the links that came from the HTML anchors.
                Spannable linked = new SpannableString(text);
                // The mask 15 combines Linkify's web, email, phone and map address flags.
                Linkify.addLinks(linked, 15);
                for(URLSpan span : linked.getSpans(0, linked.length(), URLSpan.class))
                {
                    int start = linked.getSpanStart(span);
                    int end = linked.getSpanEnd(span);
                    // A detected link is copied back only where the HTML text has no link already.
                    // For example, an anchor whose text is itself a web address keeps its own
                    // target.
                    if(text.getSpans(start, end, URLSpan.class).length == 0)
                        text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                answer.setText(text);
                // LinkMovementMethod is what makes the copied spans respond to taps.
                answer.setMovementMethod(LinkMovementMethod.getInstance());
                marginParams.setMargins(20, 5, 0, 0);
                body.addView(qaControl, marginParams);
            }
            setBody(body);
            addView(body, marginParams);
        }
    }
}
