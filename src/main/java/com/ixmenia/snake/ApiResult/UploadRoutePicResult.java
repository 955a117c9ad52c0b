/*
 * Carries the pic string returned after uploading a route picture.
 */
package com.ixmenia.snake.ApiResult;

public class UploadRoutePicResult {
    public String pic;
}
