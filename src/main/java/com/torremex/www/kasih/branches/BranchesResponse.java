/*
 * Gson model of one page of branches: with Expose and SerializedName, each field is filled from
 * the JSON key named on it, and the inner Branch holds one branch's id and display name. Only the
 * branch list is readable from outside.
 */
package com.torremex.www.kasih.branches;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of a brand's branches.
 */
public class BranchesResponse {

	@Expose
	@SerializedName("TotalNumberofResult")
	private Integer totalNumberofResult;
	@Expose
	@SerializedName("BranchModel")
	private List<Branch> branches = null;
	@Expose
	@SerializedName("Errors")
	private Object errors;
	@Expose
	@SerializedName("IsSucceeded")
	private Boolean isSucceeded;

	/**
	 * The list as parsed, or null when the JSON had no BranchModel key.
	 */
	public List<Branch> getBranches() {
		return branches;
	}



	public class Branch {

		@Expose
		@SerializedName("Id")
		private Integer id;
		@Expose
		@SerializedName("Name")
		private String name;

		public Integer getId() {
			return id;
		}

		public String getName() {
			return name;
		}

	}
}
