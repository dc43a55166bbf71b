/*
 * Mutable holder for one user's profile: four text fields (id, name, icon, area) and four integers
 * (sex, age, integral, level), each with a plain getter and setter.
 */
package com.torsaria.center;

/**
 * 用户信息：登录时由服务器返回
 */
public class UserInfo {
	private String userId;
	private String name;
	private String icon;
	private String area;
	/**
	 * The integer fields start at 0 and accept any value; nothing here checks ranges.
	 */
	private int sex;
	private int age;
	private int integral;
	private int level;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getIntegral() {
		return integral;
	}

	public void setIntegral(int integral) {
		this.integral = integral;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
