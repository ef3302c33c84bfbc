-- Tables of the pingback loaders: WriteIntoDatabase fills abtest_info and
-- WritePersonalInfoIntoDatabase fills personal_abtest_info, one row an abtestid a day.
create database if not exists wisdom_abtest_stat;
use wisdom_abtest_stat;

create table if not exists abtest_info (
	abtestid int,
	click_num bigint,
	show_num bigint,
	error_num bigint,
	ctr double,
	show_user_num bigint,
	active_user_num bigint,
	date date
);

create table if not exists personal_abtest_info (
	abtestid int,
	personal_click_num bigint,
	personal_show_num bigint,
	personal_error_num bigint,
	personal_ctr double,
	click_num bigint,
	show_num bigint,
	error_num bigint,
	all_ctr double,
	show_user_num bigint,
	history_personal_click_sum bigint,
	topic_personal_click_sum bigint,
	history_personal_return_sum bigint,
	topic_personal_return_sum bigint,
	personal_avg_click_pos double,
	personal_avg_input_length double,
	avg_click_pos double,
	avg_input_length double,
	date date
);
