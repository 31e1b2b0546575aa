/*
 * Exposes HTTP endpoints over the injected delivery services, matching each service by its
 * platform() key. One endpoint lists the services the coordinator reports as active, each with
 * fields taken from its status. The other asks a platform's service to bring up its browser page.
 */
package com.drametro.delivery;

import com.drametro.common.ApiResponse;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/** Status of the currently-running delivery tasks. */
@RestController
public class DeliveryRunsController {

    private final RunCoordinator coordinator;
    private final List<DeliveryService<?>> services;

    public DeliveryRunsController(RunCoordinator coordinator, List<DeliveryService<?>> services) {
        this.coordinator = coordinator;
        this.services = services;
    }

    /** Every platform currently 投递中, with its live status. */
    @GetMapping("/api/delivery/running")
    public ApiResponse<List<RunningPlatform>> runningPlatforms() {
        List<String> active = coordinator.activePlatforms();
        return ApiResponse.ok(services.stream()
                .filter(svc -> active.contains(svc.platform()))
                .map(svc -> {
                    // status() is called once so that the state, login flag and browser flag all
                    // come from the same object.
                    RunStatus status = svc.status();
                    return new RunningPlatform(svc.platform(), svc.displayName(),
                            status.getState(), status.isLoggedIn(),
                            status.isWaitingForBrowser());
                })
                .toList());
    }

    public record RunningPlatform(String key, String name, RunStatus.RunState state,
                                  boolean loggedIn, boolean waitingForBrowser) {
    }

    @PostMapping("/api/{platform}/browser/show")
    public ApiResponse<RunStatus> showBrowser(@PathVariable String platform) {
        for (DeliveryService<?> service : services) {
            // The loop stops at the first service for this key whose requestBrowser returns true.
            // An unknown key, or no such request, falls through to the failure response.
            if (service.platform().equals(platform) && service.requestBrowser()) {
                return ApiResponse.ok(service.status());
            }
        }
        return ApiResponse.fail("当前没有需要手动处理的浏览器页面");
    }
}
