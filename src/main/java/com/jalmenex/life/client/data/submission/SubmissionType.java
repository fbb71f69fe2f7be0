package com.jalmenex.life.client.data.submission;

/** The kind of an MDO submission; its name is sent. */
public enum SubmissionType {
    MDO
}
