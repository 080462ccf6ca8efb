-- people; for the script test
insert into person (person_name) values ('semi;colon');
/* a comment; with a delimiter */
insert into person (person_name) values ('dash--dash');
