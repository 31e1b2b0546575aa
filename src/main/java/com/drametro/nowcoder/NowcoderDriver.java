package com.drametro.nowcoder;

import com.drametro.browser.BrowserManager;
import com.drametro.delivery.CardConsumer;
import com.drametro.delivery.DeliveryOutcome;
import com.drametro.delivery.LoginResult;
import com.drametro.delivery.ProgressListener;

import java.util.function.BooleanSupplier;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/** The page work on 牛客. */
@Component
public class NowcoderDriver {

    private final BrowserManager browser;

    public NowcoderDriver(@Qualifier("nowcoderBrowser") BrowserManager browser) {
        this.browser = browser;
    }

    public static String searchUrl(String keyword) {
        throw new UnsupportedOperationException("issue 6: 牛客");
    }

    public LoginResult ensureLogin(int timeoutMinutes, ProgressListener listener, BooleanSupplier stop) {
        throw new UnsupportedOperationException("issue 6: 牛客");
    }

    public void processKeyword(String searchUrl, String keyword, int maxCards, ProgressListener listener,
                               BooleanSupplier stop, CardConsumer<NowcoderJobCard> consumer) {
        throw new UnsupportedOperationException("issue 6: 牛客");
    }

    public DeliveryOutcome deliver(NowcoderJobCard card, NowcoderProperties.NowcoderConfig config,
                                   ProgressListener listener, BooleanSupplier stop) {
        throw new UnsupportedOperationException("issue 6: 牛客");
    }
}
