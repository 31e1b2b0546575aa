package com.drametro.yingjiesheng;

import com.drametro.browser.BrowserManager;
import com.drametro.delivery.CardConsumer;
import com.drametro.delivery.DeliveryOutcome;
import com.drametro.delivery.LoginResult;
import com.drametro.delivery.ProgressListener;
import com.microsoft.playwright.Page;

import java.util.function.BooleanSupplier;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/** The page work on 应届生求职网. */
@Component
public class YingjieshengDriver {

    private final BrowserManager browser;

    public YingjieshengDriver(@Qualifier("yingjieshengBrowser") BrowserManager browser) {
        this.browser = browser;
    }

    public static String searchUrl(String keyword) {
        throw new UnsupportedOperationException("issue 7: 应届生求职网");
    }

    public LoginResult ensureLogin(int timeoutMinutes, ProgressListener listener, BooleanSupplier stop) {
        throw new UnsupportedOperationException("issue 7: 应届生求职网");
    }

    public void processKeyword(String searchUrl, String keyword, String cityName, int maxCards,
                               ProgressListener listener, BooleanSupplier stop,
                               CardConsumer<YingjieshengJobCard> consumer) {
        throw new UnsupportedOperationException("issue 7: 应届生求职网");
    }

    public DeliveryOutcome deliver(YingjieshengJobCard card, Page page,
                                   YingjieshengProperties.YingjieshengConfig config,
                                   ProgressListener listener, BooleanSupplier stop) {
        throw new UnsupportedOperationException("issue 7: 应届生求职网");
    }
}
