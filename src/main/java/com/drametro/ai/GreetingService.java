package com.drametro.ai;

import java.util.List;

import org.springframework.stereotype.Service;

/** Greeting text helpers shared by the composers. */
@Service
public class GreetingService {

    /** Drops whitespace and punctuation, so wording compares alike whatever its spacing. */
    public static String normalize(String text) {
        return text == null ? "" : text.replaceAll("[\\s\\p{P}\\p{S}]", "");
    }

    /** True when the text's wording already stands in, or contains, a recent message. */
    public static boolean isDuplicate(String text, List<String> recent) {
        String core = normalize(text);
        if (core.isEmpty() || recent == null) {
            return false;
        }
        return recent.stream().map(GreetingService::normalize)
                .anyMatch(r -> !r.isEmpty() && (r.contains(core) || core.contains(r)));
    }
}
