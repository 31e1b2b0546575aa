package com.drametro.delivery;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/** One recorded outcome of a card in a run. */
@Data
@TableName("delivery")
public class Delivery {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String platform;
    private String jobId;
    private String jobName;
    private String company;
    private String city;
    private String salary;
    private String url;
    private String keyword;
    private DeliveryStatus status;
    private String reason;
    private Integer score;
    private String createdAt;
}
