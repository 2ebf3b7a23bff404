package com.adapter;

/**
 * Picture loader kept by the message adapters; the pictures themselves are loaded with Glide.
 */
public class ImageDownloader {
}
