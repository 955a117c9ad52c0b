/*
 * Carries the fileId string returned by a file upload.
 */
package com.ixmenia.snake.ApiResult;

public class UploadResult {
    public String fileId;

}
