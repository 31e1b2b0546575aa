/*
 * Mutable Lombok bean for one resume: file metadata, extracted text, analysis state and result,
 * target role, and per-platform maps, with generated getters, setters, toString and
 * equals/hashCode over every field. Text, warning, analysis error and target role start empty
 * rather than null, analysisState starts as "IDLE", and both maps start as empty insertion-ordered
 * LinkedHashMaps.
 */
package com.drametro.resume;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 表示当前工作区中的一份简历文档
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class ResumeDocument {
    private String id;
    private String name;
    /**
     * 文件扩展名
     */
    private String extension;
    /**
     * 文件大小
     */
    private long size;
    /**
     * sha256 哈希
     */
    private String sha256;
    /**
     * 导入时间
     */
    private String importedAt;
    /**
     * 简历内容
     */
    private String text = "";
    /**
     * 警告信息
     */
    private String warning = "";

    /**
     * 简历分析状态
     */
    private String analysisState = "IDLE";
    /**
     * 简历分析的错误信息
     */
    private String analysisError = "";
    /**
     * 分析时间
     */
    private String analyzedAt;
    /**
     * 目标岗位
     */
    private String targetRole = "";
    /**
     * 简历画像
     */
    private ResumeProfile profile;
    /**
     * 平台上传的简历id
     */
    private Map<String, String> platformUploadIds = new LinkedHashMap<>();
    /**
     * 投递状态
     */
    private Map<String, String> sentTo = new LinkedHashMap<>();
}
