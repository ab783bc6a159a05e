-- WET list of Schleswig-Holstein as an Access file (tasks/AssignWetTask "Schleswig-Holstein (mdb nur
-- Windows)", Helpers/wet/swh/WETswhList): Database.ConnectionFactory makes WET_SWH.mdb from this
-- script on the first open. Made-up and small: growth region wb 3 only; zeile 1 dry .. 3 moist,
-- spalte 1 poor .. 3 rich; WET codes as in Helpers/wet/swh/DefWETswh and DKeyWETswh.
CREATE TABLE WET_SWH (wb INTEGER, zeile INTEGER, spalte INTEGER, wet INTEGER);
INSERT INTO WET_SWH VALUES (3, 1, 1, 10), (3, 1, 1, 20), (3, 1, 2, 12), (3, 1, 2, 20), (3, 1, 3, 12), (3, 1, 3, 20), (3, 2, 1, 20), (3, 2, 1, 52), (3, 2, 2, 20), (3, 2, 2, 25), (3, 2, 2, 62), (3, 2, 3, 12), (3, 2, 3, 20), (3, 2, 3, 23), (3, 3, 1, 52), (3, 3, 1, 62), (3, 3, 2, 20), (3, 3, 2, 52), (3, 3, 3, 13), (3, 3, 3, 23);
