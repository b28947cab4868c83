/*
 * Maps the checked radio button to A/B test group 0, 1 or 2 and stores that number as a debug
 * override through ABTestDebugOverride, using the host fragment's context.
 */
package com.alroto.handheld.ui;

import android.widget.RadioGroup;

import com.alroto.handheld.util.ABTestDebugOverride;
import com.alroto.starzplay.android.R;

public final class AbTestCheckedListener implements RadioGroup.OnCheckedChangeListener {
	
	public final DebugSettingsFragment fragment;
	
	public AbTestCheckedListener(DebugSettingsFragment frag) {
		fragment = frag;
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any other id leaves the stored override unchanged. This includes -1, which RadioGroup
		// reports when the check is cleared.
		if(checkedId == R.id.ab_test_0)
			ABTestDebugOverride.setDebugAbTestGroup(fragment.getContext(), 0);
		else if(checkedId == R.id.ab_test_1)
			ABTestDebugOverride.setDebugAbTestGroup(fragment.getContext(), 1);
		else if(checkedId == R.id.ab_test_2)
			ABTestDebugOverride.setDebugAbTestGroup(fragment.getContext(), 2);
	}
}
