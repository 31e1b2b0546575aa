package com.drametro.delivery;

/** What every platform's job card offers the delivery run. */
public interface JobCard {
    String getJobId();

    String getBossId();

    String getJobName();

    String getSalaryDesc();

    String getCityName();

    String getAreaDistrict();

    String getJobExperience();

    String getJobDegree();

    String getBrandName();

    String getIndustryName();

    String getBrandScaleName();

    String getBossName();

    String getBossTitle();

    String getBossActiveTimeDesc();

    String getJobUrl();

    String getPostDescription();
}
