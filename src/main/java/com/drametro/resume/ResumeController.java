/*
 * Serves resume operations under /api/resumes, each passed straight to ResumeService and wrapped
 * in ApiResponse.ok. Import takes the raw file as an octet-stream body, with the filename and an
 * optional replaceId as query parameters. Any IllegalArgumentException or IllegalStateException
 * from the service or analyzer is caught here. It is returned as ApiResponse.fail carrying the
 * exception message, so clients read the failure from the normal response body.
 */
package com.drametro.resume;

import com.drametro.common.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/resumes")
public class ResumeController {
	private final ResumeService service;

	// 上传简历文件的大小上限（10 MB）
	private static final long MAX_IMPORT_BYTES = ResumeTextExtractor.MAX_FILE_BYTES;

	public ResumeController(ResumeService service) {
		this.service = service;
	}

	@GetMapping
	public ApiResponse<ResumeService.Catalog> list() {
		return ApiResponse.ok(service.list());
	}

	@GetMapping("/{id}")
	public ApiResponse<ResumeDocument> get(@PathVariable String id) {
		return ApiResponse.ok(service.get(id));
	}

	@PostMapping(value = "/import", consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE)
	public ApiResponse<ResumeDocument> upload(@RequestParam String filename, @RequestParam(required = false) String replaceId, HttpServletRequest request) throws IOException {
		// Checks the declared length first, so a declared oversized upload is refused before any
		// body is read. A missing length reports -1 and passes this check.
		if (request.getContentLengthLong() > MAX_IMPORT_BYTES) return ApiResponse.fail("简历文件不能超过 10 MB");
		// 防御：即使 Content-Length 被省略或撒谎，也硬上限读取字节，防内存被撑爆
		byte[] data = request.getInputStream().readNBytes((int) MAX_IMPORT_BYTES + 1);
		// replaceId is null when the query parameter is absent and is passed on unchanged.
		return ApiResponse.ok(service.importFile(filename, data, replaceId));
	}

	public record TextRequest(String text) {
	}

	public record AnalysisRequest(String targetRole) {
	}

	@PutMapping("/{id}/text")
	public ApiResponse<ResumeDocument> text(@PathVariable String id, @RequestBody TextRequest body) {
		return ApiResponse.ok(service.updateText(id, body.text()));
	}

	@DeleteMapping("/{id}")
	public ApiResponse<Void> delete(@PathVariable String id) {
		service.delete(id);
		return ApiResponse.ok();
	}

	@PostMapping("/{id}/analyze")
	public ApiResponse<ResumeDocument> analyze(@PathVariable String id, @RequestBody(required = false) AnalysisRequest body) {
		// A missing body becomes an empty target role, while a body without targetRole passes
		// null, which the analyzer sends as "未填写".
		return ApiResponse.ok(service.analyze(id, body == null ? "" : body.targetRole()));
	}

	@PostMapping("/{id}/apply-persona")
	public ApiResponse<Void> apply(@PathVariable String id) {
		service.applyPersona(id);
		return ApiResponse.ok();
	}

	@ExceptionHandler({IllegalArgumentException.class, IllegalStateException.class})
	public ApiResponse<Void> invalid(RuntimeException error) {
		return ApiResponse.fail(error.getMessage());
	}
}
