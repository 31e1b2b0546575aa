/*
 * Maps update endpoints under /api/updates onto UpdateService and wraps each result in
 * ApiResponse. The status and check endpoints take no body, while install and acknowledge read a
 * version from a JSON body. Only install turns an IllegalStateException into a failed response,
 * and exceptions from the service elsewhere propagate.
 */
package com.drametro.update;

import com.drametro.common.ApiResponse;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/updates")
public class UpdateController {

  private final UpdateService service;

  public UpdateController(UpdateService service) {
    this.service = service;
  }

  @GetMapping
  public ApiResponse<UpdateService.Status> status() {
    return ApiResponse.ok(service.status());
  }

  @PostMapping("/check")
  public ApiResponse<UpdateService.Status> check() {
    return ApiResponse.ok(service.refresh());
  }

  /**
   * The same record is the body for both install and acknowledge, and only its version is read.
   */
  public record InstallRequest(String version) {}

  @PostMapping(value = "/install", consumes = MediaType.APPLICATION_JSON_VALUE)
  public ApiResponse<UpdateService.Status> install(@RequestBody InstallRequest request) {
    // The IllegalStateException's message becomes the failure text of the returned ApiResponse.
    try {
      return ApiResponse.ok(service.install(request.version()));
    } catch (IllegalStateException error) {
      return ApiResponse.fail(error.getMessage());
    }
  }

  @PostMapping(value = "/acknowledge", consumes = MediaType.APPLICATION_JSON_VALUE)
  public ApiResponse<Void> acknowledge(@RequestBody InstallRequest request) {
    service.acknowledge(request.version());
    return ApiResponse.ok();
  }
}
