/*
 * Serializable bean holding a praiser's id and name and a creation time, with plain getters and
 * setters and no checks. The id is a boxed Integer, so it may be null.
 */
package com.priberel.teacher.ui.workcircle;

import java.io.Serializable;
import java.util.Date;

public class WorkcirclePraises implements Serializable {
private Integer praiser_id;
private String praiser_name;
private Date createtime;
public Integer getPraiser_id() {
	return praiser_id;
}
public void setPraiser_id(Integer praiser_id) {
	this.praiser_id = praiser_id;
}
public String getPraiser_name() {
	return praiser_name;
}
public void setPraiser_name(String praiser_name) {
	this.praiser_name = praiser_name;
}
public Date getCreatetime() {
	return createtime;
}
public void setCreatetime(Date createtime) {
	this.createtime = createtime;
}

}
