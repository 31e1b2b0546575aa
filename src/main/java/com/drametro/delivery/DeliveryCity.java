/*
 * Turns the configured city selections into a deduplicated list of named, coded cities, and checks
 * each job's city against that list. resolve uses the single city field when the list is null and
 * skips unrestricted entries. It matches the rest against the platform options by code or name and
 * gets a code through the supplied function. When nothing remains, it returns one entry with an
 * empty name meaning nationwide, which reject treats as accepting every job.
 */
package com.drametro.delivery;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/** One normalized city accepted by the active configuration. */
public record DeliveryCity(String name, String code) {

    private static final DeliveryCity NATIONWIDE = new DeliveryCity("", null);

    static List<DeliveryCity> resolve(PlatformConfig config, PlatformOptions options,
                                      Function<String, String> cityCode) {
        List<String> selections = config.getCities() == null
                ? List.of(Objects.toString(config.getCity(), ""))
                : config.getCities();
        Map<String, DeliveryCity> resolved = new LinkedHashMap<>();
        for (String raw : selections) {
            String value = Objects.toString(raw, "").strip();
            if (unrestricted(value)) {
                continue;
            }
            PlatformOptions.Option option = options.cities().stream()
                    .filter(item -> value.equals(item.getCode()) || sameCity(value, item.getName()))
                    .findFirst().orElse(null);
            String name = option == null ? value : option.getName();
            if (unrestricted(name)) {
                continue;
            }
            String code = cityCode.apply(name);
            // An entry is kept only with a non-blank code and either a matching option or a name
            // containing a Han character. Any other entry throws, so one bad selection fails the
            // whole resolve.
            if (code != null && !code.isBlank() && (option != null || name.matches(".*\\p{IsHan}.*"))) {
                // Keys are normalized names, so a name written with and without a trailing 市
                // collapses into the first one seen.
                resolved.putIfAbsent(normalize(name), new DeliveryCity(name, code));
            } else {
                throw new IllegalArgumentException("城市「" + value + "」无法识别，请重新选择城市");
            }
        }
        return resolved.isEmpty() ? List.of(NATIONWIDE) : List.copyOf(resolved.values());
    }

    static String reject(List<DeliveryCity> cities, String jobCity) {
        // This assumes a non-empty list, which resolve guarantees; an empty first name means no
        // restriction.
        if (cities.getFirst().name().isEmpty()) {
            return null;
        }
        // Once cities are restricted, a job whose city is blank or reads as unrestricted is
        // rejected as unconfirmed.
        if (jobCity == null || jobCity.isBlank() || unrestricted(jobCity.strip())) {
            return "岗位城市未确认";
        }
        return cities.stream().anyMatch(city -> sameCity(city.name(), jobCity))
                ? null : "城市不符（" + jobCity + "）";
    }

    private static boolean unrestricted(String value) {
        return value.isEmpty() || "不限".equals(value) || "全国".equals(value) || "0".equals(value);
    }

    public static boolean sameCity(String left, String right) {
        return normalize(left).equals(normalize(right));
    }

    private static String normalize(String value) {
        String city = Objects.toString(value, "").strip();
        // Only one trailing 市 is removed before comparing.
        return city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
    }
}
