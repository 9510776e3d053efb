/*
 * Holds the values of one vote candidate. The constructor sets every field once and there are no
 * setters, so an instance only exposes, through its getters, what it was built with.
 */
package com.belvifen.smaglobal.vote;

public class VoteColumn {

	private int miCandidateID = 0;
	private int miRank = 0;
	private int miSortType = 0;
	private int miSort = 0;

	private String msName = null;
	private String msTitle = null;
	private String msAge = null;
	private String msBodyInfo = null;
	private String msImgUrl = null;
	private String msAwardType = null;
	private String msSeasonType = null;

	private String msVotePercent = null;

	/**
	 * Argument order differs from field order: ID, sort type, season type, award type, rank, sort,
	 * title, name, age, body info, vote percent, image URL. Strings are stored as given, null
	 * included.
	 */
	public VoteColumn(int CandidateID, int sortType, String seasontype, String awardtype, int rank, int sort, String title, String name, String age, String bodyInfo, String votePercent, String imgUrl) {

		miCandidateID = CandidateID;
		miSortType = sortType;
		msSeasonType = seasontype;
		msAwardType = awardtype;
		miRank = rank;
		miSort = sort;
		msTitle = title;
		msName = name;
		msAge = age;
		msBodyInfo = bodyInfo;
		msVotePercent = votePercent;
		msImgUrl = imgUrl;

	}
	public int getCandidateID() {
		return miCandidateID;
	}
	public int getRank() {
		return miRank;
	}

	public int getSortType() {
		return miSortType;
	}

	public int getSort() {
		return miSort;
	}

	public String getSeasonType() {
		return msSeasonType;
	}

	public String getAwardType() {
		return msAwardType;
	}

	public String getVotePercent() {
		return msVotePercent;
	}
	public String getName() {
		return msName;
	}
	public String getTitle() {
		return msTitle;
	}
	public String getAge() {
		return msAge;
	}
	public String getBodyInfo() {
		return msBodyInfo;
	}
	public String getImgUrl() {
		return msImgUrl;
	}
}
