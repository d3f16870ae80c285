create table xu_user (
	id int primary key,
	name varchar(64) not null,
	email varchar(128)
);

insert into xu_user (id, name, email) values (1, 'alice', 'alice@example.com');
insert into xu_user (id, name, email) values (2, 'bob', 'bob@example.com');
insert into xu_user (id, name, email) values (3, 'carol', null);
