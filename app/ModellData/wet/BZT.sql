-- BZT list of Saxony-Anhalt as an Access file (tasks/AssignWetTask "Sachsen-Anhalt (mdb nur Windows)",
-- Helpers/wet/sah/BZTList): Database.ConnectionFactory makes BZT.mdb from this script on the first
-- open. Made-up and small: st_region 1 (Tiefland), klimast 1, site keys fgr_schluessel 1 and 2;
-- naturnaehe 1 naturnah, 2 natürlich standortgerecht, 3 standortgerecht; BZT codes as in
-- Helpers/wet/sah/DefBZT and DKeyBZT.
CREATE TABLE BZT (st_region INTEGER, klimast INTEGER, fgr_schluessel INTEGER, bzt INTEGER, naturnaehe INTEGER);
INSERT INTO BZT VALUES (1, 1, 1, 20, 1), (1, 1, 1, 12, 1), (1, 1, 1, 52, 2), (1, 1, 1, 50, 3), (1, 1, 2, 12, 1), (1, 1, 2, 22, 2), (1, 1, 2, 52, 2), (1, 1, 2, 50, 3);
