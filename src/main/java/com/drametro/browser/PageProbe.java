package com.drametro.browser;

import com.microsoft.playwright.Page;

import java.util.List;

/** Page-state probes shared by platform adapters. */
public final class PageProbe {
    private PageProbe() {}

    /**
     * Describes up to three positioned overlays as "class :: text :: buttons". Null when none is
     * found or the probe fails.
     */
    public static String overlayShape(Page page) {
        // An overlay must be positioned, have a z-index of at least 10, be at least 150 px wide
        // and hold 2 or more characters. Only the first three in document order are described,
        // with the class cut to 40 characters, the text to 120, and at most 8 leaf labels of under
        // 10 characters each.
        try {
            Object shape = page.evaluate("""
                    () => { const out = [];
                      for (const e of document.querySelectorAll('div, section')) {
                        const st = getComputedStyle(e);
                        if (!(st.position === 'fixed' || st.position === 'absolute') || !e.getClientRects().length) continue;
                        if ((parseInt(st.zIndex) || 0) < 10 || e.getBoundingClientRect().width < 150) continue;
                        const text = (e.innerText || '').replace(/\\s+/g, ' ').trim(); if (text.length < 2) continue;
                        const btns = [...e.querySelectorAll('a, button, span')].filter(b => b.children.length === 0)
                          .map(b => (b.innerText || '').trim()).filter(t => t && t.length < 10).slice(0, 8);
                        out.push(e.className.toString().slice(0, 40) + ' :: ' + text.slice(0, 120) + ' :: ' + btns.join('/'));
                        if (out.length >= 3) break; }
                      return out.length ? out.join(' || ') : null; }""");
            return shape == null ? null : String.valueOf(shape);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Clicks a resume-delivery confirm button in a page overlay when present. Only leaf elements
     * are matched so container divs are not mistaken for the button.
     */
    public static boolean clickConfirm(Page page) {
        try {
            // The button text must match exactly after trimming. Only the first qualifying
            // overlay's first match is clicked. True means a click happened, not that delivery
            // succeeded.
            Object clicked = page.evaluate("""
                    () => { const re = /^(投递|确定|确认|确认投递|立即投递|确认申请|投递简历|发送)$/;
                      for (const e of document.querySelectorAll('div, section')) {
                        const st = getComputedStyle(e);
                        if (!(st.position === 'fixed' || st.position === 'absolute') || !e.getClientRects().length) continue;
                        if ((parseInt(st.zIndex) || 0) < 10) continue;
                        if (!/简历|申请|投递/.test(e.innerText || '')) continue;
                        const b = [...e.querySelectorAll('a, button, span')].filter(x => x.children.length === 0 && x.offsetParent !== null)
                          .find(x => re.test((x.innerText || '').trim()));
                        if (b) { b.click(); return true; } } return false; }""");
            return Boolean.TRUE.equals(clicked);
        } catch (Exception e) {
            return false;
        }
    }

    /** First of the given marker strings that appears in the page's body text, if any. */
    public static String bodyHit(Page page, String... markers) {
        try {
            // Markers are passed as an argument, not spliced into the script, so quotes need no
            // escaping. Array order decides which hit is returned. A missing body yields null.
            Object hit = page.evaluate(
                    "ks => { const b = document.body ? document.body.innerText : ''; return ks.find(k => b.includes(k)) || null; }",
                    List.of(markers));
            return hit == null ? null : String.valueOf(hit);
        } catch (Exception e) {
            return null;
        }
    }
}
