/*
 * Phone contact stored via ORMLite by id, name, phone and optional photo id; the pinyin and
 * sortLetters fields are unannotated, so they are filled in memory and never saved.
 */
package com.ixmenia.snake.entities;

import com.j256.ormlite.field.DatabaseField;

public class PhoneContact extends EntityBase {

 @DatabaseField
 public long id;

 @DatabaseField
 public String name, phone;
 
 @DatabaseField
 public Long photoId;

 public String pinyin;
 public String pinyi_firstWorld;


 public String sortLetters;  //显示数据拼音的首字母
}
