package com.zalviren.cover.api;

/**
 * The model a test is written from, handed to listeners.
 */
public interface TemplateModel {
}
