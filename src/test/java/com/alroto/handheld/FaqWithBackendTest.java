package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import backend.Backend;
import backend.Host;

import com.alroto.starzplay.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 28 with the backend replacement: from Landing (launcher, Welcome, explore) the FAQ screen
 * (MiscActivity 117) lists the question sets that FaqRequest reads from the partner property's
 * FAQ address; a set opens its questions, a question opens its answer. No view of the app opens
 * MiscActivity 117 (More's FAQ and Settings' Support Center open the FAQ address in the browser), so
 * the test starts it with the screen's id, as MiscActivity.launchMe would.
 */
@RunWith(RobolectricTestRunner.class)
public class FaqWithBackendTest {
    @Test
    public void faqListsQuestionSetsAndAQuestionOpensItsAnswer() {
        Backend backend = Backend.get();
        Host host = new Host();
        host.launch(SplashActivity.class, Host.launcherIntent(SplashActivity.class));
        assertTrue(host.describe(), host.settle(() -> host.reached(WelcomeActivity.class), 20000));
        Host.tap(host.current().findViewById(R.id.explore_btn));
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class), 20000));
        LandingActivity landing = (LandingActivity) host.current();

        // nothing in the app opens the in-app FAQ screen: started by its id
        MiscActivity.launchMe(117, landing.getNavigator(), landing);
        assertTrue(host.describe(), host.settle(() -> host.reached(MiscActivity.class)
                && ((ListView) host.current().findViewById(R.id.main_faq_list)).getCount() == 2, 10000));
        assertTrue(backend.received().toString(), backend.saw("GET /web/faq"));
        assertTrue(host.describe(), host.describe().contains("text: Account"));

        ListView sets = host.current().findViewById(R.id.main_faq_list);
        Host.tap(sets.getChildAt(0));
        assertTrue(host.describe(), host.settle(() -> host.reached(QuestionActivity.class), 5000));
        ListView questions = host.current().findViewById(R.id.questions_list);
        assertEquals(2, questions.getCount());
        WelcomeActivityTest.assertTopBar(host.current(), "FAQ", true, false, questions);
        ScreensReadWithBackendTest.assertAllRead(questions, null);
        Host.tap(questions.getChildAt(1));

        assertTrue(host.describe(), host.settle(() -> host.reached(AnswerActivity.class), 5000));
        assertEquals("Which devices can I use?", ((android.widget.TextView) host.current().findViewById(R.id.question_txt)).getText().toString());
        assertEquals("Phones, tablets and TVs.", ((android.widget.TextView) host.current().findViewById(R.id.answer_txt)).getText().toString());
        WelcomeActivityTest.assertTopBar(host.current(), "FAQ", true, false, host.current().findViewById(R.id.question_txt));
        // the bar's back leaves the answer for the questions
        Host.tap(host.current().findViewById(R.id.toolbar_back_button));
        assertTrue(host.describe(), host.settle(() -> host.reached(QuestionActivity.class), 5000));
    }
}
