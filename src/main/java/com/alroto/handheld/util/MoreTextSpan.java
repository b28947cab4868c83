/*
 * Clickable span that MoreTextController places over the MORE label. A tap expands the
 * controller's text unless clickDisabled is set, and the label is drawn without underline.
 */
package com.alroto.handheld.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public final class MoreTextSpan extends ClickableSpan {
    public final MoreTextController controller;

    public MoreTextSpan(MoreTextController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View widget) {
        if (controller.clickDisabled) {
            return;
        }

        controller.toggleExpanded();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);

    }
}
