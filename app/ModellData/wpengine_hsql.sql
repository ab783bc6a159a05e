-- Modelldatenbank wpengine_hsql (HSQL, Benutzer wpengine).
-- Database.ConnectionFactory legt die Datenbank beim ersten Öffnen von ModellData/wpengine_hsql
-- aus diesem Skript an, wenn wpengine_hsql.script/.properties noch fehlen (eine Anweisung endet
-- mit ";" am Zeilenende).

-- WET-Matrizen Niedersachsen (tasks/AssignWetTask "Niedersachsen (Standard)", Helpers/wet/nds/
-- WETList mit dem Präfix wet_nds_): je Wuchsbezirk wb und Standortzeile/-spalte die vorrangigen
-- und nachrangigen Waldentwicklungstypen, in einfachster Form.
CREATE TABLE wet_nds_alle_vorrang (wb INT, zeile INT, spalte INT, wet INT);
CREATE TABLE wet_nds_alle_nachrang (wb INT, zeile INT, spalte INT, wet INT);
-- Plain site matrices for wb 1 to 8: zeile 1 dry, 2 fresh, 3 moist; spalte 1 poor, 2 medium, 3 rich;
-- WET codes as in Helpers/wet/nds/DefWET and DKeyWET (every code used is defined there).
INSERT INTO wet_nds_alle_vorrang (wb, zeile, spalte, wet) VALUES (1,1,1,70), (1,1,1,72), (1,1,2,72), (1,1,2,12), (1,1,3,12), (1,1,3,20), (1,2,1,72), (1,2,1,10), (1,2,2,20), (1,2,2,25), (1,2,2,62), (1,2,3,20), (1,2,3,23), (1,3,1,10), (1,3,1,50), (1,3,2,13), (1,3,2,52), (1,3,3,13), (1,3,3,23), (2,1,1,70), (2,1,1,72), (2,1,2,72), (2,1,2,12), (2,1,3,12), (2,1,3,20), (2,2,1,72), (2,2,1,10), (2,2,2,20), (2,2,2,25), (2,2,2,62), (2,2,3,20), (2,2,3,23), (2,3,1,10), (2,3,1,50), (2,3,2,13), (2,3,2,52), (2,3,3,13), (2,3,3,23), (3,1,1,70), (3,1,1,72), (3,1,2,72), (3,1,2,12), (3,1,3,12), (3,1,3,20), (3,2,1,72), (3,2,1,10), (3,2,2,20), (3,2,2,25), (3,2,2,62), (3,2,3,20), (3,2,3,23), (3,3,1,10), (3,3,1,50), (3,3,2,13), (3,3,2,52), (3,3,3,13), (3,3,3,23), (4,1,1,70), (4,1,1,72), (4,1,2,72), (4,1,2,12), (4,1,3,12), (4,1,3,20), (4,2,1,72), (4,2,1,10), (4,2,2,20), (4,2,2,25), (4,2,2,62), (4,2,3,20), (4,2,3,23), (4,3,1,10), (4,3,1,50), (4,3,2,13), (4,3,2,52), (4,3,3,13), (4,3,3,23), (5,1,1,70), (5,1,1,72), (5,1,2,72), (5,1,2,12), (5,1,3,12), (5,1,3,20), (5,2,1,72), (5,2,1,10), (5,2,2,20), (5,2,2,25), (5,2,2,62), (5,2,3,20), (5,2,3,23), (5,3,1,10), (5,3,1,50), (5,3,2,13), (5,3,2,52), (5,3,3,13), (5,3,3,23), (6,1,1,70), (6,1,1,72), (6,1,2,72), (6,1,2,12), (6,1,3,12), (6,1,3,20), (6,2,1,72), (6,2,1,10), (6,2,2,20), (6,2,2,25), (6,2,2,62), (6,2,3,20), (6,2,3,23), (6,3,1,10), (6,3,1,50), (6,3,2,13), (6,3,2,52), (6,3,3,13), (6,3,3,23), (7,1,1,70), (7,1,1,72), (7,1,2,72), (7,1,2,12), (7,1,3,12), (7,1,3,20), (7,2,1,72), (7,2,1,10), (7,2,2,20), (7,2,2,25), (7,2,2,62), (7,2,3,20), (7,2,3,23), (7,3,1,10), (7,3,1,50), (7,3,2,13), (7,3,2,52), (7,3,3,13), (7,3,3,23), (8,1,1,70), (8,1,1,72), (8,1,2,72), (8,1,2,12), (8,1,3,12), (8,1,3,20), (8,2,1,72), (8,2,1,10), (8,2,2,20), (8,2,2,25), (8,2,2,62), (8,2,3,20), (8,2,3,23), (8,3,1,10), (8,3,1,50), (8,3,2,13), (8,3,2,52), (8,3,3,13), (8,3,3,23);
INSERT INTO wet_nds_alle_nachrang (wb, zeile, spalte, wet) VALUES (1,1,1,10), (1,1,2,62), (1,1,3,62), (1,2,1,70), (1,2,2,52), (1,2,3,25), (1,3,1,70), (1,3,2,50), (1,3,3,52), (2,1,1,10), (2,1,2,62), (2,1,3,62), (2,2,1,70), (2,2,2,52), (2,2,3,25), (2,3,1,70), (2,3,2,50), (2,3,3,52), (3,1,1,10), (3,1,2,62), (3,1,3,62), (3,2,1,70), (3,2,2,52), (3,2,3,25), (3,3,1,70), (3,3,2,50), (3,3,3,52), (4,1,1,10), (4,1,2,62), (4,1,3,62), (4,2,1,70), (4,2,2,52), (4,2,3,25), (4,3,1,70), (4,3,2,50), (4,3,3,52), (5,1,1,10), (5,1,2,62), (5,1,3,62), (5,2,1,70), (5,2,2,52), (5,2,3,25), (5,3,1,70), (5,3,2,50), (5,3,3,52), (6,1,1,10), (6,1,2,62), (6,1,3,62), (6,2,1,70), (6,2,2,52), (6,2,3,25), (6,3,1,70), (6,3,2,50), (6,3,3,52), (7,1,1,10), (7,1,2,62), (7,1,3,62), (7,2,1,70), (7,2,2,52), (7,2,3,25), (7,3,1,70), (7,3,2,50), (7,3,3,52), (8,1,1,10), (8,1,2,62), (8,1,3,62), (8,2,1,70), (8,2,2,52), (8,2,3,25), (8,3,1,70), (8,3,2,50), (8,3,3,52);

-- Standardbehandlung (Simulation.treatment.std.StandardTreatment, SIM=std mit
-- STD_TREATMENT_COUNTY): je Land (county) und Waldbauregel (wbrule = metadata.std_wbrule,
-- 0 ohne Regel) die Einzelwerte einer Behandlung, wie sie eine Parameterdatei
-- (Simulation.SimulationParameters) enthält ...
CREATE TABLE std_treatment (county VARCHAR(50), wbrule INT, thinningtype INT, harvesttype INT, n_habitat INT, minderheitenschutz BOOLEAN, min_stocking DOUBLE, protected_dbh INT, rueckeg_abs DOUBLE, rueckeg_br DOUBLE, pflanzen BOOLEAN, rest_fl_durchforsten BOOLEAN, min_ba_et BOOLEAN);
-- ... und je Baumartengruppe (hba: 100 Eiche, 200 Buche, 300/400 sonstige Laubbäume, 500 Fichte,
-- 600 Douglasie, 700 Kiefer, 800 Lärche) die Werte der Gruppe (hba- und bagrp-Einträge).
CREATE TABLE std_treatment_group (county VARCHAR(50), wbrule INT, hba INT, target_d DOUBLE, thinning VARCHAR(20), crop_tree_number INT, h_max DOUBLE, h_min DOUBLE, t_max DOUBLE, t_min DOUBLE, thinning_intensity DOUBLE, degree_to_clear_overstory DOUBLE, clear_before_planting BOOLEAN, critical_crown_closure_planting DOUBLE, skidtrails_start DOUBLE, skidtrails_end DOUBLE, regeneration_rules VARCHAR(200));

-- Niedersachsen, ohne Waldbauregel: die Voreinstellungen von SimulationParameters
INSERT INTO std_treatment VALUES ('Niedersachsen', 0, 0, 0, 0, FALSE, 0.0, 9999, 20.0, 4.0, FALSE, TRUE, FALSE);
INSERT INTO std_treatment_group VALUES ('Niedersachsen', 0, 100, 70, '12.0', 60, 80, 30, 50, 15, 1.0, 0.5, FALSE, 0.6, 12, 30, '');
INSERT INTO std_treatment_group VALUES ('Niedersachsen', 0, 200, 65, '12.0', 80, 100, 40, 60, 20, 1.0, 0.5, FALSE, 0.6, 12, 30, '');
INSERT INTO std_treatment_group VALUES ('Niedersachsen', 0, 300, 60, '12.0', 80, 80, 30, 50, 15, 1.0, 0.5, FALSE, 0.6, 12, 30, '');
INSERT INTO std_treatment_group VALUES ('Niedersachsen', 0, 400, 45, '10.0', 100, 80, 30, 50, 15, 1.0, 0.5, FALSE, 0.6, 12, 30, '');
INSERT INTO std_treatment_group VALUES ('Niedersachsen', 0, 500, 45, '10.0', 200, 120, 40, 70, 25, 1.0, 0.5, FALSE, 0.6, 12, 30, '');
INSERT INTO std_treatment_group VALUES ('Niedersachsen', 0, 600, 60, '12.0', 120, 120, 40, 70, 25, 1.0, 0.5, FALSE, 0.6, 12, 30, '');
INSERT INTO std_treatment_group VALUES ('Niedersachsen', 0, 700, 45, '10.0', 200, 100, 30, 60, 20, 1.0, 0.5, FALSE, 0.6, 12, 30, '');
INSERT INTO std_treatment_group VALUES ('Niedersachsen', 0, 800, 55, '12.0', 120, 100, 30, 60, 20, 1.0, 0.5, FALSE, 0.6, 12, 30, '');
