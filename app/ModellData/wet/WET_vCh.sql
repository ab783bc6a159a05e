-- WET lists of Lower Saxony as an Access file (tasks/AssignWetTask "Niedersachsen (mdb nur Windows)",
-- Helpers/wet/nds/WETList without table prefix): Database.ConnectionFactory makes WET_vCh.mdb from
-- this script on the first open. Made-up and small: growth region wb 3 only; zeile 1 dry .. 3 moist,
-- spalte 1 poor .. 3 rich; WET codes as in Helpers/wet/nds/DefWET and DKeyWET.
CREATE TABLE alle_vorrang (wb INTEGER, zeile INTEGER, spalte INTEGER, wet INTEGER);
CREATE TABLE alle_nachrang (wb INTEGER, zeile INTEGER, spalte INTEGER, wet INTEGER);
INSERT INTO alle_vorrang VALUES (3, 1, 1, 10), (3, 1, 1, 20), (3, 1, 2, 12), (3, 1, 2, 20), (3, 1, 3, 12), (3, 1, 3, 20), (3, 2, 1, 20), (3, 2, 1, 50), (3, 2, 2, 20), (3, 2, 2, 25), (3, 2, 3, 12), (3, 2, 3, 20), (3, 3, 1, 50), (3, 3, 1, 10), (3, 3, 2, 20), (3, 3, 2, 52), (3, 3, 3, 13), (3, 3, 3, 20);
INSERT INTO alle_nachrang VALUES (3, 1, 1, 50), (3, 2, 2, 52), (3, 2, 3, 23), (3, 3, 1, 70);
